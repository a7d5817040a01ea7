/*
 * Makes Spring's RestTemplate send through a given commons HttpClient, so that client's state,
 * such as a login cookie, and its parameters apply to every request.
 */
package com.selmevia.publisher.common.http;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.http.client.CommonsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * A RestTemplate that sends its requests through the given commons HttpClient.
 */
public class PublisherHttpClient extends RestTemplate {

	/**
	 * The annotation silences the deprecation warning on CommonsClientHttpRequestFactory.
	 */
	@SuppressWarnings("deprecation")
	public PublisherHttpClient(HttpClient hc) {
		super(new CommonsClientHttpRequestFactory(hc));
	}
}
