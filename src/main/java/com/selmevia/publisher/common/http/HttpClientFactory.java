/*
 * Contract for makers of HTTP clients of type T, built over a new commons HttpClient or a given
 * one; the tests expect the converters and timeout set here on clients from both newInstance
 * methods.
 */
package com.selmevia.publisher.common.http;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.http.converter.HttpMessageConverter;

/**
 * Makes HTTP clients of type T.
 */
public interface HttpClientFactory<T> {

	T newInstance();

	T newInstance(HttpClient hc);

	void setMessageConverters(List<HttpMessageConverter<?>> messageConverters);

	void setConnectionManagerTimeout(long timeout);
}
