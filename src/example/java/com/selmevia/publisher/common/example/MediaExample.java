/*
 * Builds a signed-in Solr adapter and a media DAO from four command-line arguments. It indexes
 * four media documents, prints what the DAO finds and counts, deletes one collection and counts
 * again. Each document has the '~' id form, the collection field and the per-size image fields
 * that PublisherMedia reads back as image data. The adapter needs its server, login URL and
 * credentials before the DAO uses it. Each write is committed before the next read, so the
 * searcher sees it.
 */
package com.selmevia.publisher.common.example;

import com.luna.insight.server.ImageFile;
import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrInputDocument;

/**
 * The README example, not part of the library's jar. Wires the adapter and the DAO, indexes media
 * of collections 100 and 200, reads them back and deletes collection 200.
 * Arguments: Solr URL, login URL, username, password.
 */
public class MediaExample {

	/**
	 * Fewer than four arguments end in ArrayIndexOutOfBoundsException before anything connects.
	 */
	public static void main(String[] args) throws Exception {
		PublisherSolrServerAdapter adapter = new PublisherSolrServerAdapter();
		adapter.setCommonsHttpSolrServer(new CommonsHttpSolrServer(args[0]));
		adapter.setLoginUrl(args[1]);
		adapter.setUsername(args[2]);
		adapter.setPassword(args[3]);
		SolrMediaDAO dao = new SolrMediaDAO();
		dao.setSolrServerAdapter(adapter);

		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		for (int i = 1; i <= 4; i++) {
			// Media 1 to 3 go to collection 100 and media 4 to collection 200, giving ids 100~1,
			// 100~2, 100~3 and 200~4.
			String collectionId = i <= 3 ? "100" : "200";
			SolrInputDocument doc = new SolrInputDocument();
			// The id joins collection and media number with '~', the form that findByMediaId is
			// called with below.
			doc.addField("id", collectionId + "~" + i);
			doc.addField(PublisherMedia.MEDIA_ID, i);
			doc.addField(PublisherMedia.MEDIA_COLLECTION_ID, collectionId);
			doc.addField("mediaType", i == 1 ? "Book" : "Image");
			// Each of the two size slots gets all five fields; the tests show that a slot without
			// its height is left out of lunaMediaImageData. Slot 1 is twice slot 0: 800 by 600
			// against 400 by 300.
			for (int size = 0; size < 2; size++) {
				doc.addField("urlSize" + size, "http://media.example/" + i + "/size" + size + ".jpg");
				doc.addField("_luna_resolutionSize_" + size, 72);
				doc.addField("_luna_media_format_" + size, 1);
				doc.addField("_luna_media_width_" + size, 400 * (size + 1));
				doc.addField("_luna_media_height_" + size, 300 * (size + 1));
			}
			docs.add(doc);
		}
		// One batch for all four documents, then a commit, so the queries that follow can see
		// them.
		adapter.batchAdd(docs);
		adapter.commit();

		PublisherMedia media = dao.findByMediaId("100~1");
		System.out.println("findByMediaId(100~1): mediaId " + media.getMediaId() + " in collection " + media.getMediaCollectionId());
		// Both slots of 100~1 are complete, so two URLs are expected here.
		for (ImageFile image : media.lunaMediaImageData())
			System.out.println("  image: " + image.getUrl());
		System.out.println("  fullTextUrl: " + media.fullTextUrl());
		// Counts 3, for media 1 to 3.
		System.out.println("findByCollectionId(100): " + dao.findByCollectionId("100").size() + " media");
		System.out.println("getCountByCollectionId(200): " + dao.getCountByCollectionId("200"));
		// The deletion needs its own commit before the count below can show 0.
		dao.deleteByCollectionId("200");
		adapter.commit();
		System.out.println("after deleteByCollectionId(200): " + dao.getCountByCollectionId("200"));
	}
}
