/*
 * Supplies the Spring MVC configuration that ExampleApp registers with its DispatcherServlet. It
 * scans the SDK, anyline and example packages, enables class-based AOP proxies and reads
 * example.properties. It builds a MySQL DataSource from the db.* properties, runs schema.sql
 * against it and exposes it through a JdbcTemplate. Three SDK interceptors are registered on
 * nested path patterns. String responses default to UTF-8, and view names resolve to JSPs.
 */
package cn.alnoro.example;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import cn.alnoro.sdk.interceptor.AuthorizeInterceptor;
import cn.alnoro.sdk.interceptor.BasicInterceptor;
import cn.alnoro.sdk.interceptor.SSOInterceptor;

/**
 * 宿主的Spring MVC配置: 扫描SDK与anyline, 开启切面, 注册拦截器, JSP视图, anyline的数据源
 */
@Configuration
@EnableWebMvc
@EnableAspectJAutoProxy(proxyTargetClass = true)
@ComponentScan({"cn.alnoro.sdk", "org.anyline", "cn.alnoro.example"})
@PropertySource("classpath:example.properties")
public class ExampleConfig implements WebMvcConfigurer {

	// The method is static so this post-processor exists before the configuration class is
	// instantiated, which lets the @Value placeholders below resolve.
	@Bean
	public static PropertySourcesPlaceholderConfigurer placeholders() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	@Bean
	public DataSource dataSource(@Value("${db.url}") String url, @Value("${db.user}") String user, @Value("${db.password}") String password) {
		// DriverManagerDataSource opens a new connection for every request and does no pooling.
		DriverManagerDataSource dataSource = new DriverManagerDataSource(url, user, password);
		dataSource.setDriverClassName("com.mysql.cj.jdbc.Driver");
		// schema.sql runs every time this bean is created; by default a failing statement throws
		// and aborts context startup.
		new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
		return dataSource;
	}

	@Bean
	public JdbcTemplate jdbcTemplate(DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Bean
	public BasicInterceptor basicInterceptor() {
		return new BasicInterceptor();
	}

	@Bean
	public SSOInterceptor ssoInterceptor() {
		return new SSOInterceptor();
	}

	@Bean
	public AuthorizeInterceptor authorizeInterceptor() {
		return new AuthorizeInterceptor();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// In a @Configuration class these calls return the container's singleton beans, and
		// registration order is the preHandle order. For example, /demo/api/x passes basic, SSO
		// and authorize; /demo/index passes basic and SSO; /login passes only basic.
		registry.addInterceptor(basicInterceptor()).addPathPatterns("/**");
		registry.addInterceptor(ssoInterceptor()).addPathPatterns("/demo/**");
		registry.addInterceptor(authorizeInterceptor()).addPathPatterns("/demo/api/**");
	}

	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		// The default converters are already in the list at this point, so the String converter
		// can be found and switched from its ISO-8859-1 default.
		for (HttpMessageConverter<?> converter : converters) {
			if (converter instanceof StringHttpMessageConverter) {
				((StringHttpMessageConverter) converter).setDefaultCharset(StandardCharsets.UTF_8);
			}
		}
	}

	@Override
	public void configureViewResolvers(ViewResolverRegistry registry) {
		// For example, the view name "demo/index" resolves to /WEB-INF/jsp/demo/index.jsp.
		registry.jsp("/WEB-INF/jsp/", ".jsp");
	}
}
