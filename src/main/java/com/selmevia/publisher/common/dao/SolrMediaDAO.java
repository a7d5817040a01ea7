/*
 * Reads and deletes media records in a Solr index through the inherited solrServerAdapter. It
 * turns each returned SolrDocument into a PublisherMedia, copying only the fields that
 * PublisherMedia.isSerializableFields accepts. Lookups build a field:value query on the sortable
 * copy of an id field, either id_sortable or mediaCollectionId_sortable. Collection lookups page
 * through results 1000 rows at a time and ask only for the id field. facetsQuery asks for zero
 * rows, so its response carries only facet counts.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class SolrMediaDAO extends SolrDAO<PublisherMedia, Long> implements MediaDAO {

	@Override
	public PublisherMedia findByPrimaryKey(Long id) {
		return null;
	}

	@Override
	public PublisherMedia findByMediaId(String mediaId) {
		PublisherMedia publisherMedia = null;
		SolrQuery query = new SolrQuery();
		// Query-syntax characters such as the tilde are escaped. For example, mediaId "12~345"
		// becomes the query id_sortable:12\~345.
		String queryStr = "id_sortable:" + ClientUtils.escapeQueryChars(mediaId);
		query.setQuery(queryStr);
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
        if (docs != null && docs.size() > 0) {
    		// Only the first match is used; with no match the method returns null.
    		SolrDocument sDoc = docs.get(0);
    		publisherMedia = new PublisherMedia();
    		prepareSerialization(publisherMedia, sDoc);
    	}
	    
		return publisherMedia;
	}
	
	@Override
	public List<PublisherMedia> findByCollectionId(String collectionId) {
		PublisherMedia publisherMedia = null;
		List<PublisherMedia> foundMedia = new ArrayList<PublisherMedia>();
		final int ROW_NUM = 1000;	
		
		// Only the tilde is escaped here, unlike findByMediaId; for example collectionId "3~7"
		// gives the query mediaCollectionId_sortable:3\~7.
		String queryStr = PublisherMedia.MEDIA_COLLECTION_ID + PublisherMedia._SORTABLE + ":" + collectionId.replace("~", "\\~");
		int offset = 0;
		boolean hasMore = true;
		while(hasMore) {
			SolrQuery query = new SolrQuery();
			query.setRows(ROW_NUM);
			query.setQuery(queryStr);
			// Only the id field is fetched, so each returned PublisherMedia carries just its id,
			// which isSerializableFields accepts.
			query.setFields("id");
			query.setStart(offset);
			QueryResponse rsp = solrServerAdapter.query(query);
			
			SolrDocumentList docs = rsp.getResults();
	        if (docs != null && docs.size() > 0) {
		    	for (SolrDocument sDoc : docs) {
		    		publisherMedia = new PublisherMedia();
		    		prepareSerialization(publisherMedia, sDoc);
		    		foundMedia.add(publisherMedia);
		    	}
	    	}
	        // numFound is the total match count, not the page size. With 2500 matches the loop
	        // runs at offsets 0, 1000 and 2000; then 3000 < 2500 fails and the loop ends.
	        if (offset + ROW_NUM < docs.getNumFound()) {
				offset += ROW_NUM;
			} else {
				hasMore = false;
			}
		}
		return foundMedia;
	}
	
	@Override
	public List<PublisherMedia> findAll(int startIndex, int fetchSize) {
		return null;
	}
	
	@Override
	public List<PublisherMedia> findByExample(PublisherMedia exampleInstance, String[] excludeProperty) {
		return null;
	}
	
	protected void prepareSerialization(PublisherMedia m, SolrDocument sDoc) {
		// A null or empty document leaves m unchanged.
		if (sDoc == null || sDoc.size() == 0) 
			return;
		
		for (String fieldName : sDoc.getFieldNames()) {
			logger.debug("name = " + fieldName + ", value = " + sDoc.getFieldValue(fieldName));
			if (PublisherMedia.isSerializableFields(fieldName))
				m.addField(fieldName, sDoc.getFieldValue(fieldName));
		}
	}
	
	protected QueryResponse facetsQuery(String qs, List<String> facetQueries, 
			List<String> facetFields, String facetPrefix) {
		// A limit of -1 means no facet limit is sent, because the other overload sets it only when
		// it is positive.
		return facetsQuery(qs, facetQueries, facetFields, facetPrefix, -1);
	}
	
	protected QueryResponse facetsQuery(String qs, List<String> facetQueries, 
			List<String> facetFields, String facetPrefix, int facetLimit) {
		QueryResponse response = null;
		/* Create SolrQuery object */
	    SolrQuery query = new SolrQuery(qs);
	    // Zero rows means the caller gets counts from the facet queries and fields, not documents.
	    query.setRows(0);
	    if (facetQueries != null) {
	    	for (String q : facetQueries) {
	    		query.addFacetQuery(q);
	    	}
	    }
	    
	    if (facetFields != null) {
	    	for (String q : facetFields) {
	    		query.addFacetField(q);
	    	}
	    }
	    
	    if (facetPrefix != null) {
	    	query.setFacetPrefix(facetPrefix);
	    }
	    
	    if (facetLimit > 0){
	    	query.setFacetLimit(facetLimit);
	    }
	    	
	    
	    /* Query the server and get response */
	    try {
	    	// start stays 0 unless debug logging is on. The elapsed time is computed only under
	    	// the same check and is logged in seconds.
	    	long start = 0;
	    	if (logger.isDebugEnabled()) {
				logger.debug("facetsQuery(..): facetsQuery = " + query);
				start = System.currentTimeMillis();
			}
	    	
	    	response = solrServerAdapter.query(query);
	    	
	    	if (logger.isDebugEnabled()) {
				long end = System.currentTimeMillis();
				logger.debug("facetsQuery took: " + ((double) (end - start) / 1000));
			}
	    } catch (Exception e) {
	    	// Any failure from the query is rethrown unchecked, so callers do not declare it.
	    	throw new RuntimeException(e);
	    }
	    return response;
	}

	@Override
	public void deleteByCollectionId(String collectionId) {
		// A null collection id deletes nothing.
		if (collectionId == null) 
			return;
		
		String queryStr = PublisherMedia.MEDIA_COLLECTION_ID + PublisherMedia._SORTABLE + ":" + collectionId.replace("~", "\\~");
		solrServerAdapter.deleteByQuery(queryStr);
	}
	
	@Override
	public long getCountByCollectionId(String collectionId) {
		String queryStr = PublisherMedia.MEDIA_COLLECTION_ID + PublisherMedia._SORTABLE + ":" + collectionId.replace("~", "\\~");
		SolrQuery query = new SolrQuery();
		query.setQuery(queryStr);
		query.setFields("id_sortable");
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
	    // numFound counts every match, even though only the default page of rows is returned.
	    return docs.getNumFound();
	}
}
