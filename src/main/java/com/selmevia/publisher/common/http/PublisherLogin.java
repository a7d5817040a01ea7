/*
 * Signs a commons HttpClient in by posting a username and password form to a login URL and reports
 * whether the server answered 200. The client passed in keeps the session cookie, so later
 * requests must go through that same client. Each call builds a fresh POST and releases its
 * connection, so login can be repeated on one object.
 */
package com.selmevia.publisher.common.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs in at loginUrl through the given client, so that the session cookie the server sets stays
 * in that client for its later requests.
 */
public class PublisherLogin {

	protected Log logger = LogFactory.getLog(getClass());

	protected String loginUrl;
	protected HttpClient client;

	public PublisherLogin(String loginUrl, HttpClient client) {
		this.loginUrl = loginUrl;
		this.client = client;
	}

	/**
	 * Posts the form fields username and password to loginUrl.
	 *
	 * @return true on 200 OK; false on any other status, on an I/O failure, and when username or
	 *         password is null
	 */
	public boolean login(String username, String password) {
		// Checked before any request is built, so missing credentials never reach the server.
		if (username == null || password == null) {
			logger.warn("login(..): username or password is not set");
			return false;
		}
		// Anything thrown while building the request is outside the try and reaches the caller;
		// only an IOException from executeMethod becomes false.
		PostMethod post = new PostMethod(loginUrl);
		post.addParameter("username", username);
		post.addParameter("password", password);
		try {
			// Any status but 200 gives false, so a redirect such as 302 also counts as failure.
			int status = client.executeMethod(post);
			logger.debug("login(..): status = " + status);
			return status == HttpStatus.SC_OK;
		} catch (IOException e) {
			logger.error("login(..): failed at " + loginUrl, e);
			return false;
		} finally {
			// Runs on every path out of the try and returns the connection to the client's
			// manager, even when an IOException was caught.
			post.releaseConnection();
		}
	}
}
