/*
 * Checks PublisherMedia on its own, with no server. It covers image data and the full-text url
 * built from numbered size slots, the fields and parts written into a SolrInputDocument, copies
 * made by clone and by Java serialization, and JAXB output. Most tests start from the media
 * helper. Its three slots are complete, except that slot 1 has no height, and only slot 2's url
 * ends in .pdf.
 */
package com.selmevia.publisher.common.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.luna.insight.server.ImageFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

public class PublisherMediaTest {

	/**
	 * A media with image sizes in slots 0 to 2; slot 1 has no height.
	 */
	private PublisherMedia media(String mediaType) {
		// Widths are 100, 200 and 300; heights are 50, except in slot 1.
		PublisherMedia m = new PublisherMedia();
		m.addField("id", "12~345");
		m.addField("mediaType", mediaType);
		for (int i = 0; i < 3; i++) {
			m.addField("urlSize" + i, "http://media/" + i + (i == 2 ? ".pdf" : ".jpg"));
			m.addField("_luna_resolutionSize_" + i, "72");
			m.addField("_luna_media_format_" + i, "1");
			m.addField("_luna_media_width_" + i, String.valueOf(100 * (i + 1)));
			if (i != 1)
				m.addField("_luna_media_height_" + i, "50");
		}
		return m;
	}

	@Test
	public void imageDataSkipsIncompleteSlotsAndFullTextUrlTakesTheLargest() {
		PublisherMedia m = media("Book");
		m.addField("urlSize3", "http://media/3.pdf");
		// Slot 3 has a url, but its resolution is not a number and it has no other fields.
		m.addField("_luna_resolutionSize_3", "not a number");
		List<String> urls = new ArrayList<String>();
		for (ImageFile f : m.lunaMediaImageData())
			urls.add(f.getUrl());
		// Only slots 0 and 2 are expected: slot 1 lacks its height and slot 3 is incomplete.
		assertEquals(Arrays.asList("http://media/0.jpg", "http://media/2.pdf"), urls);
		// For Book and MISC the expected full-text url is slot 2's .pdf, the largest complete
		// slot; slot 3 does not count. An Image media gives null.
		assertEquals("http://media/2.pdf", m.fullTextUrl());
		assertEquals("http://media/2.pdf", media("MISC").fullTextUrl());
		assertNull(media("Image").fullTextUrl());

		PublisherMedia jpg = media("MISC");
		jpg.fieldLinkedHashMap.remove("urlSize2");
		// Without slot 2's url only .jpg urls remain, and null is expected.
		assertNull(jpg.fullTextUrl());
		jpg.fieldLinkedHashMap.remove("id");
		// With the id removed, the image data is expected to be empty even though slots 0 and 1
		// are still there.
		assertTrue(jpg.lunaMediaImageData().isEmpty());
	}

	@Test
	public void solrInputDocumentHoldsTheNonEmptyValuesThenThePartsFields() {
		PublisherMedia m = new PublisherMedia();
		m.addField("id", "1~2");
		// The empty string and the null are expected to be dropped from the document.
		m.addField("keywords", Arrays.asList("a", "", null, "b"));
		PublisherMedia part = new PublisherMedia();
		part.addField("keywords", "c");
		m.partList.add(part);

		SolrInputDocument doc = m.prepareSolrInputDocument(new SolrInputDocument());
		assertEquals(Arrays.asList("id", "keywords"), new ArrayList<String>(doc.getFieldNames()));
		// The part's value c follows the media's own values in the same field, and the field order
		// is that of the first addField calls.
		assertEquals(Arrays.asList("a", "b", "c"), doc.getFieldValues("keywords"));
	}

	@Test
	public void cloneAndSerializationCopyFieldsAndProperties() throws Exception {
		PublisherMedia m = media("Book");
		// Sets values beyond the fields, and a part, so the checks below cover more than the field
		// map.
		m.setMediaId(345);
		m.setCollectionId(7);
		m.setStatus("new");
		m.setCommit(true);
		m.setVcId("vc");
		m.partList.add(new PublisherMedia());

		PublisherMedia c = m.clone();
		// Appending to the clone's list must leave the original's single value, showing the lists
		// were copied; the added value is then removed so the field maps match again.
		c.addField("urlSize0", "other");
		assertEquals(1, m.fieldLinkedHashMap.get("urlSize0").size());
		c.fieldLinkedHashMap.get("urlSize0").remove(1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(c);
		out.close();
		// Round-trips the clone through Java serialization, so the clone and the read-back copy go
		// through the same checks.
		PublisherMedia read = (PublisherMedia) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		for (PublisherMedia copy : new PublisherMedia[] { c, read }) {
			assertEquals(m.fieldLinkedHashMap, copy.fieldLinkedHashMap);
			assertEquals(1, copy.partList.size());
			assertEquals(345, copy.getMediaId());
			assertEquals(7, copy.getCollectionId());
			assertEquals("new", copy.status);
			assertTrue(copy.commit);
			assertEquals("vc", copy.getVcId());
			// source is never set in this test, yet SOURCE_LIBRARY_MANAGER is expected on both
			// copies.
			assertEquals(PublisherMedia.SOURCE_LIBRARY_MANAGER, copy.source);
			// Reading slot 2 is expected to work after deserialization as well.
			assertEquals("http://media/2.pdf", copy.fullTextUrl());
		}
	}

	@Test
	public void jaxbWritesTheRootElementWithItsValues() throws Exception {
		PublisherMedia m = new PublisherMedia();
		m.setMediaId(345);
		m.setMediaCollectionId("7");
		m.setInstitutionId("inst");
		StringWriter xml = new StringWriter();
		// A JAXBContext is built for PublisherMedia alone and the XML is checked by substring; the
		// XML itself is the failure message.
		JAXBContext.newInstance(PublisherMedia.class).createMarshaller().marshal(m, xml);
		String s = xml.toString();
		assertTrue(s, s.contains("<PublisherMedia>") && s.contains("<mediaId>345</mediaId>")
				&& s.contains("<mediaCollectionId>7</mediaCollectionId>") && s.contains("<institutionId>inst</institutionId>"));
	}
}
