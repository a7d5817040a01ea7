package com.selmevia.publisher.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.solr.servlet.SolrDispatchFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the login server that the Solr index sits behind; the sign-in host can't be had
 * here. On one loopback port it serves POST /las/login.htm (the right username and password sign
 * the session in and answer 200, others 401), and under /solr the real Solr, which answers a
 * session that is not signed in with 302 "Moved Temporarily". Solr keeps its index in a new
 * temporary folder, with the schema.xml and solrconfig.xml of this module.
 */
public class LoginServer {

	public static final String LOGIN_PATH = "/las/login.htm";
	public static final String SOLR_PATH = "/solr";
	private static final String SIGNED_IN = "signedIn";

	/**
	 * Arguments: port, username, password. Prints the Solr URL and the login URL.
	 */
	public static void main(String[] args) throws Exception {
		Server server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Solr URL:  " + solrUrl(server));
		System.out.println("Login URL: " + loginUrl(server));
		server.join();
	}

	/**
	 * Starts the server on 127.0.0.1; port 0 takes a free port.
	 */
	public static Server start(int port, final String username, final String password) throws Exception {
		Path conf = Files.createDirectories(Files.createTempDirectory("solr-home").resolve("conf"));
		for (String name : new String[] { "schema.xml", "solrconfig.xml" }) {
			InputStream in = LoginServer.class.getResourceAsStream("/solr/conf/" + name);
			try {
				Files.copy(in, conf.resolve(name));
			} finally {
				in.close();
			}
		}
		System.setProperty("solr.solr.home", conf.getParent().toString());

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
				if (username.equals(req.getParameter("username")) && password.equals(req.getParameter("password"))) {
					req.getSession(true).setAttribute(SIGNED_IN, Boolean.TRUE);
				} else {
					resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				}
			}
		}), LOGIN_PATH);
		context.addFilter(new FilterHolder(new Filter() {
			public void init(FilterConfig config) {
			}

			public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
					throws IOException, ServletException {
				HttpSession session = ((HttpServletRequest) req).getSession(false);
				if (session != null && session.getAttribute(SIGNED_IN) != null) {
					chain.doFilter(req, resp);
				} else {
					HttpServletResponse response = (HttpServletResponse) resp;
					response.setHeader("Location", LOGIN_PATH);
					response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY, "Moved Temporarily");
				}
			}

			public void destroy() {
			}
		}), SOLR_PATH + "/*", EnumSet.of(DispatcherType.REQUEST));
		FilterHolder solr = new FilterHolder(SolrDispatchFilter.class);
		solr.setInitParameter("path-prefix", SOLR_PATH);
		context.addFilter(solr, SOLR_PATH + "/*", EnumSet.of(DispatcherType.REQUEST));
		// Filters run only on a path that some servlet serves.
		context.addServlet(DefaultServlet.class, "/");

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(context);
		server.start();
		return server;
	}

	public static String solrUrl(Server server) {
		return baseUrl(server) + SOLR_PATH;
	}

	public static String loginUrl(Server server) {
		return baseUrl(server) + LOGIN_PATH;
	}

	private static String baseUrl(Server server) {
		return "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort();
	}
}
