-- the example's database and user on the local MariaDB (run as root: mysql -uroot < example/create-database.sql)
CREATE DATABASE IF NOT EXISTS alnoro DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'alnoro'@'127.0.0.1' IDENTIFIED BY 'alnoro';
CREATE USER IF NOT EXISTS 'alnoro'@'localhost' IDENTIFIED BY 'alnoro';
GRANT ALL ON alnoro.* TO 'alnoro'@'127.0.0.1';
GRANT ALL ON alnoro.* TO 'alnoro'@'localhost';
FLUSH PRIVILEGES;
