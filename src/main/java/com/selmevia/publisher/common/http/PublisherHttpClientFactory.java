/*
 * Builds publisher HTTP clients around a commons HttpClient. Each new client gets the configured
 * connection-manager timeout, is created by the subclass through createClient, then receives the
 * message converters, so setters must run before newInstance to take effect.
 */
package com.selmevia.publisher.common.http;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;

public abstract class PublisherHttpClientFactory<T extends PublisherHttpClient> implements
		HttpClientFactory<T> {

	protected ClientHttpRequestFactory requestFactory = null;
	protected List<HttpMessageConverter<?>> messageConverters = null;

	/**
	 * Default of 180000 ms, which is 180 seconds to wait for a pooled connection.
	 */
	protected long connectionManagerTimeout = 180000L;

	@Override
	public T newInstance() {
		return newInstance(new HttpClient(new MultiThreadedHttpConnectionManager()));
	}

	@Override
	public T newInstance(HttpClient hc) {
		HttpClientParams params = new HttpClientParams();
		params.setConnectionManagerTimeout(connectionManagerTimeout);
		// This replaces any params already set on a passed-in client.
		hc.setParams(params);
		T client = createClient(hc);
		// Null unless setMessageConverters was called first.
		client.setMessageConverters(messageConverters);		
		return client;
	}

	abstract public T createClient(HttpClient hc);

	public List<HttpMessageConverter<?>> getMessageConverters() {
		return messageConverters;
	}
	
	@Override
	public void setMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
		this.messageConverters = messageConverters;
	}

	@Override
	public void setConnectionManagerTimeout(long timeout) {
		connectionManagerTimeout = timeout;
	}
}
