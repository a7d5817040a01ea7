/*
 * Runs SolrMediaDAO against a real Solr behind the test login server. The index is built once for
 * the class, with 1001 media in collection 7 and 2 in collection 8. The tests check which fields
 * survive turning a Solr document into a PublisherMedia, then lookups, counts and facets, then
 * deletion by collection. All tests share one index, so the deletion test works on its own
 * collection 9 and only reads collection 7's count.
 */
package com.selmevia.publisher.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;
import com.selmevia.publisher.stubs.LoginServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SolrMediaDAOTest {

	private static Server server;
	private static PublisherSolrServerAdapter adapter;
	private static SolrMediaDAO dao;

	/**
	 * Wires the adapter and the DAO, and indexes 1001 media of collection 7 and 2 of collection 8.
	 */
	@BeforeClass
	public static void startServerAndIndex() throws Exception {
		// Port 0 takes a free port, and the URLs below are read back from the started server.
		server = LoginServer.start(0, "admin", "secret");
		adapter = new PublisherSolrServerAdapter();
		adapter.setCommonsHttpSolrServer(new CommonsHttpSolrServer(LoginServer.solrUrl(server)));
		adapter.setLoginUrl(LoginServer.loginUrl(server));
		adapter.setUsername("admin");
		adapter.setPassword("secret");
		dao = new SolrMediaDAO();
		dao.setSolrServerAdapter(adapter);

		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		// Media 0 to 1000 go to collection 7 and 1001 and 1002 to collection 8, so collection 7
		// holds one more than a thousand.
		for (int i = 0; i < 1003; i++)
			docs.add(media(i < 1001 ? "7" : "8", i));
		adapter.batchAdd(docs);
		// Without the commit the DAO's queries would not see the batch.
		adapter.commit();
	}

	private static SolrInputDocument media(String collectionId, int mediaId) {
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("id", collectionId + "~" + mediaId);
		doc.addField("mediaId", String.valueOf(mediaId));
		doc.addField(PublisherMedia.MEDIA_COLLECTION_ID, collectionId);
		// Even ids are Image and odd are Book, so collection 8 gets one of each: 1001 Book, 1002
		// Image.
		doc.addField("mediaType", mediaId % 2 == 0 ? "Image" : "Book");
		return doc;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void prepareSerializationKeepsOnlySerializableFields() {
		// A raw Solr document with the id, two index-only fields, a collection id held as a list,
		// one format field and two url slots.
		SolrDocument sDoc = new SolrDocument();
		sDoc.addField("id", "12~345");
		sDoc.addField("id_sortable", "12~345");
		sDoc.addField("simpleSearchField", "text");
		sDoc.addField("mediaCollectionId", Arrays.asList("7"));
		sDoc.addField("_luna_media_format_0", "1");
		sDoc.addField("urlSize0", "small");
		sDoc.addField("urlSize1", "large");
		PublisherMedia m = new PublisherMedia();
		dao.prepareSerialization(m, sDoc);

		// The test expects prepareSerialization to drop id_sortable and simpleSearchField but keep
		// the _luna_media_format_ fields.
		assertNull(m.getFieldValue("id_sortable"));
		assertNull(m.getFieldValue("simpleSearchField"));
		assertEquals("1", m.getFieldValue("_luna_media_format_0"));
		// 345 is the last '~' part of 12~345, the same rule as getMediaIdFromLunaMediaId; the
		// collection comes out as the first value of its list.
		assertEquals(345, m.getMediaId());
		assertEquals("7", m.getMediaCollectionId());
		// urlSize0 and urlSize1 are both present, and the value of the highest slot, 1, is
		// expected.
		assertEquals("large", m.getFieldValueWithLastIndex("urlSize"));
		m.setMediaId(346);
		assertEquals(346, m.getMediaId());
	}

	@Test
	public void findsCountsAndFacetsMediaByIdAndCollection() {
		// Looks up by the whole id; media ids stop at 1002, so 7~5000 was never indexed and null
		// is expected.
		PublisherMedia m = dao.findByMediaId("7~5");
		assertEquals(5, m.getMediaId());
		assertEquals("7", m.getMediaCollectionId());
		assertNull(dao.findByMediaId("7~5000"));

		// All 1001 media of collection 7 are expected in one list, so a result cut at a thousand
		// rows would fail here.
		assertEquals(1001, dao.findByCollectionId("7").size());
		List<PublisherMedia> eight = dao.findByCollectionId("8");
		assertEquals(2, eight.size());
		// The first media of collection 8 is expected to be 1001.
		assertEquals(1001, eight.get(0).getMediaId());
		assertEquals(1001, dao.getCountByCollectionId("7"));

		// Facets collection 8 on mediaType: Book and Image each count 1, and Book is expected
		// first.
		FacetField types = dao.facetsQuery("mediaCollectionId_sortable:8", null, Arrays.asList("mediaType"), null).getFacetField("mediaType");
		assertEquals("Book", types.getValues().get(0).getName());
		assertEquals(1, types.getValues().get(0).getCount());
		assertEquals(2, types.getValueCount());
	}

	@Test
	public void deleteByCollectionIdDeletesThatCollectionOnly() {
		adapter.batchAdd(Arrays.asList(media("9", 1), media("9", 2)));
		// A null collection id is expected to delete nothing, so both media of collection 9 remain
		// after the commit.
		dao.deleteByCollectionId(null);
		adapter.commit();
		assertEquals(2, dao.getCountByCollectionId("9"));

		dao.deleteByCollectionId("9");
		adapter.commit();
		assertEquals(0, dao.getCountByCollectionId("9"));
		// Collection 9 is gone, while collection 7 keeps all 1001.
		assertEquals(1001, dao.getCountByCollectionId("7"));
	}
}
