/*
 * Starts an embedded Tomcat that listens only on the loopback address, serves the classpath
 * "/webapp" directory as the root context and mounts a Spring MVC dispatcher there. The
 * constructor only configures the server; start() launches it, and stop() stops it and then
 * destroys it.
 */
package cn.alnoro.example;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.ServletRegistration;
import javax.servlet.SessionTrackingMode;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * 示例宿主: 内嵌Tomcat 9 + Jasper, 在回环地址上启动Spring MVC(DispatcherServlet)
 * 端口: -Dexample.port, 默认8080
 */
public class ExampleApp {
	private final Tomcat tomcat = new Tomcat();

	public ExampleApp(int port) throws Exception {
		// Each instance gets its own new temporary base directory for Tomcat's work files.
		tomcat.setBaseDir(Files.createTempDirectory("alnoro-example").toString());
		tomcat.setHostname("127.0.0.1");
		tomcat.getConnector().setPort(port);
		// Binding the connector address, and not just setting the host name, keeps the listener on
		// loopback only.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// toURI needs "/webapp" to be a plain directory on the classpath, not an entry inside a
		// jar.
		File webapp = new File(ExampleApp.class.getResource("/webapp").toURI());
		Context context = tomcat.addWebapp("", webapp.getAbsolutePath());
		// Lets the webapp class loader see host classes such as ExampleConfig.
		context.setParentClassLoader(ExampleApp.class.getClassLoader());
		AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
		spring.register(ExampleConfig.class);
		// The Spring context is not refreshed here; DispatcherServlet refreshes it during its own
		// init, and load-on-startup 1 makes that happen at server start rather than on the first
		// request.
		context.addServletContainerInitializer((classes, servletContext) -> {
			servletContext.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
			servletContext.addFilter("encoding", new CharacterEncodingFilter("UTF-8", true)).addMappingForUrlPatterns(null, false, "/*");
			ServletRegistration.Dynamic dispatcher = servletContext.addServlet("dispatcher", new DispatcherServlet(spring));
			dispatcher.setLoadOnStartup(1);
			dispatcher.addMapping("/");
		}, null);
	}

	public ExampleApp start() throws Exception {
		tomcat.start();
		return this;
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("example.port", "8080"));
		new ExampleApp(port).start();
		System.out.println("[alnoro example] http://127.0.0.1:" + port + "/demo/index");
		// Joining the current thread never returns, so the JVM stays alive while Tomcat's threads
		// serve requests.
		Thread.currentThread().join();
	}
}
