/*
 * Checks that PublisherHttpClientFactory gives its message converters and connection manager
 * timeout to every client it makes, whether it creates the commons HttpClient or is given one. It
 * also checks that such a client decodes an XML body into PublisherMedia through JAXB. A JDK
 * HttpServer on a free loopback port serves one fixed XML reply at /media. The server is stopped
 * in finally, so a failed assertion does not leave it bound.
 */
package com.selmevia.publisher.common.http;

import static org.junit.Assert.assertEquals;

import com.selmevia.publisher.common.domain.PublisherMedia;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.junit.Test;
import org.springframework.http.client.CommonsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;

public class PublisherHttpClientFactoryTest {

	@SuppressWarnings("deprecation")
	@Test
	public void clientsCarryTheConvertersAndTheTimeoutAndReadMediaAsXml() throws Exception {
		// Port 0 takes a free port; the real one is read from getAddress() when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/media", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Only institutionId and mediaId are sent, the two values checked below.
				byte[] body = "<PublisherMedia><institutionId>inst</institutionId><mediaId>345</mediaId></PublisherMedia>".getBytes("UTF-8");
				// The XML content type lets the JAXB converter, the only one set, accept the
				// reply.
				exchange.getResponseHeaders().set("Content-Type", "application/xml");
				// A known length gives a fixed Content-Length rather than chunked encoding.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			// The test supplies createClient, which wraps the given commons client in a
			// PublisherHttpClient.
			PublisherHttpClientFactory<PublisherHttpClient> factory = new PublisherHttpClientFactory<PublisherHttpClient>() {
				@Override
				public PublisherHttpClient createClient(HttpClient hc) {
					return new PublisherHttpClient(hc);
				}
			};
			// One JAXB converter only, so the assertion below can compare the whole list.
			List<HttpMessageConverter<?>> converters = Collections.<HttpMessageConverter<?>>singletonList(new Jaxb2RootElementHttpMessageConverter());
			factory.setMessageConverters(converters);
			factory.setConnectionManagerTimeout(5000L);

			// Both ways of making a client get the same checks: newInstance() and newInstance with
			// a given HttpClient.
			for (PublisherHttpClient client : new PublisherHttpClient[] { factory.newInstance(), factory.newInstance(new HttpClient()) }) {
				assertEquals(converters, client.getMessageConverters());
				// Reaches the commons client the request factory sends through, to read the
				// timeout from its parameters.
				HttpClient used = ((CommonsClientHttpRequestFactory) client.getRequestFactory()).getHttpClient();
				assertEquals(5000L, used.getParams().getConnectionManagerTimeout());
				PublisherMedia m = client.getForObject("http://127.0.0.1:" + server.getAddress().getPort() + "/media", PublisherMedia.class);
				assertEquals("inst", m.getInstitutionId());
				assertEquals(345, m.getMediaId());
			}
		} finally {
			server.stop(0);
		}
	}
}
