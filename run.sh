#!/usr/bin/env bash
# Starts the example: builds, starts MariaDB when it is installed but not running, the stand-ins (stubs/, port 18090)
# and the example host (port 8080). Then open http://127.0.0.1:8080/demo/index
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B install -DskipTests
if command -v mysqladmin >/dev/null 2>&1; then
	mysqladmin -uroot status >/dev/null 2>&1 || service mariadb start
	mysql -uroot < example/create-database.sql 2>/dev/null || true
fi
mvn -q -B -pl stubs exec:java &
trap 'kill $! 2>/dev/null' EXIT
mvn -q -B -pl example exec:exec
