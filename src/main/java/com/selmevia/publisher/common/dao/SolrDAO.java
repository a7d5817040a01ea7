/*
 * Base for DAOs that read the Solr index through a SolrServerAdapter; the adapter field stays null
 * until setSolrServerAdapter is called, so wiring must come before the first query.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.solr.SolrServerAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the DAOs over the Solr index. The caller hands in the adapter with its setter.
 *
 * @param <T> the object type
 * @param <ID> its primary key type
 */
public abstract class SolrDAO<T, ID> {

	/**
	 * getClass() names the logger after the concrete DAO, not SolrDAO.
	 */
	protected Log logger = LogFactory.getLog(getClass());

	protected SolrServerAdapter solrServerAdapter = null;

	public void setSolrServerAdapter(SolrServerAdapter solrServerAdapter) {
		this.solrServerAdapter = solrServerAdapter;
	}
}
