/*
 * Runs PublisherSolrServerAdapter against the test login server, which guards a real Solr behind a
 * session login. Each test gets a fresh adapter that is not yet signed in, while the whole class
 * shares the server and its index. The tests cover login and the authenticated flag, then
 * indexing, paged and sorted search and deletion. They also cover a lost session recovered on
 * retry and failure when nothing listens.
 */
package com.selmevia.publisher.common.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmevia.publisher.stubs.LoginServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PublisherSolrServerAdapterTest {

	private static Server server;
	/**
	 * Not static: rebuilt before every test, so login state and retry settings do not carry over
	 * between tests.
	 */
	private PublisherSolrServerAdapter adapter;

	@BeforeClass
	public static void startServer() throws Exception {
		server = LoginServer.start(0, "admin", "secret");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * A signed-out adapter, wired as a caller wires it.
	 */
	@Before
	public void wire() throws Exception {
		adapter = new PublisherSolrServerAdapter();
		adapter.setCommonsHttpSolrServer(new CommonsHttpSolrServer(LoginServer.solrUrl(server)));
		adapter.setLoginUrl(LoginServer.loginUrl(server));
		adapter.setUsername("admin");
		adapter.setPassword("secret");
	}

	private static SolrInputDocument doc(String id, String title) {
		SolrInputDocument d = new SolrInputDocument();
		d.addField("id", id);
		d.addField("displayTitle", title);
		return d;
	}

	private long count(String q) {
		// getNumFound is the total number of matches, not the number of rows returned.
		return adapter.query(new SolrQuery(q)).getResults().getNumFound();
	}

	@Test
	public void logsInWithTheRightPasswordOnly() {
		// A wrong password and a null username both give false.
		assertFalse(adapter.login("admin", "wrong"));
		assertFalse(adapter.login(null, "secret"));
		adapter.setPassword("wrong");
		// getCommonsHttpSolrServer is expected to sign in with the stored credentials, so the flag
		// stays false with the wrong password and turns true with the right one.
		adapter.getCommonsHttpSolrServer();
		assertFalse(adapter.isAuthenticated());

		adapter.setPassword("secret");
		adapter.getCommonsHttpSolrServer();
		assertTrue(adapter.isAuthenticated());
	}

	@Test
	public void indexesSearchesAndDeletes() {
		// Clears the shared index first, since other tests in the class add documents to it.
		adapter.deleteByQuery("*:*");
		adapter.add(doc("1~10", "b"));
		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		for (int i = 11; i < 15; i++)
			docs.add(doc("1~" + i, String.valueOf((char) ('a' + i % 3))));
		adapter.batchAdd(docs);
		adapter.commit();
		assertEquals(5, count("*:*"));

		List<String> ids = new ArrayList<String>();
		// Sorted descending on title, then id: 1~14, 1~11, 1~13, 1~10, 1~12. Offset 1 and three
		// rows give 1~11, 1~13, 1~10.
		for (SolrDocument d : adapter.query("*:*", Arrays.asList("id"), Arrays.asList("displayTitle_sortable", "id_sortable"), true, 1, 3))
			ids.add((String) d.getFieldValue("id"));
		assertEquals(Arrays.asList("1~11", "1~13", "1~10"), ids);

		// 1~99 does not exist, so three ids match; offset 1 drops one, leaving two, led by 1~12.
		List<SolrDocument> page = adapter.query(new String[] { "1~10", "1~99", "1~12", "1~14" }, 1, 5);
		assertEquals(2, page.size());
		assertEquals("1~12", page.get(0).getFieldValue("id"));

		adapter.deleteById(Arrays.asList("1~10", "1~11"));
		// Two are deleted by id, and 1~12, titled a, by query, so of the five ids only 1~13 and
		// 1~14 remain.
		adapter.deleteByQuery("displayTitle:a");
		adapter.commit();
		assertEquals(2, adapter.query(new String[] { "1~10", "1~11", "1~12", "1~13", "1~14" }, 0, 5).size());
	}

	@Test
	public void anExpiredSessionLogsInAgainOnTheRetry() {
		// One attempt only.
		adapter.setRetry(1);
		// Signs in through getCommonsHttpSolrServer, then drops the session cookie. The adapter
		// still counts itself signed in, but the server does not and answers with its redirect.
		adapter.getCommonsHttpSolrServer().getHttpClient().getState().clearCookies();
		try {
			adapter.add(doc("2~1", "x"));
			fail("a lost session fails the one attempt");
		} catch (RuntimeException e) {
			// The failure comes out as a RuntimeException wrapping the SolrException from that
			// answer.
			assertTrue(e.getCause() instanceof SolrException);
		}

		// The cookie is cleared again, so this case also starts from a lost session, whatever the
		// failed call left behind.
		adapter.getCommonsHttpSolrServer().getHttpClient().getState().clearCookies();
		// Two attempts: the second is expected to sign in again and succeed.
		adapter.setRetry(2);
		adapter.add(doc("2~1", "x"));
		adapter.commit();
		// The backslash escapes '~', which the Solr query syntax would otherwise read as an
		// operator.
		assertEquals(1, count("id:2\\~1"));
	}

	@Test
	public void aServerThatIsDownFailsAfterTheRetries() throws Exception {
		// Binding port 0 finds a free port; closing the socket leaves nothing listening there, so
		// connections are refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String down = "http://127.0.0.1:" + socket.getLocalPort();
		socket.close();
		// Both the Solr URL and the login URL point at the closed port.
		adapter.setCommonsHttpSolrServer(new CommonsHttpSolrServer(down + LoginServer.SOLR_PATH));
		adapter.setLoginUrl(down + LoginServer.LOGIN_PATH);
		try {
			count("*:*");
			fail("nothing answers");
		} catch (RuntimeException e) {
			// The cause is expected to be a SolrServerException, and the adapter stays signed out
			// because no login could succeed.
			assertTrue(e.getCause() instanceof SolrServerException);
		}
		assertFalse(adapter.isAuthenticated());
	}
}
