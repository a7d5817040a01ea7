/*
 * Contract for reaching a Solr server behind a login: the underlying solrj server, the sign-in
 * state and login, and add, query and delete calls. batchAdd and commit, which the example and
 * tests call, are not in this interface, so those callers hold PublisherSolrServerAdapter itself.
 */
package com.selmevia.publisher.common.solr;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;

/**
 * Access to a Solr server that sits behind a login.
 */
public interface SolrServerAdapter {

    CommonsHttpSolrServer getCommonsHttpSolrServer();

    void setCommonsHttpSolrServer(CommonsHttpSolrServer server);

    /**
     * The adapter test expects getCommonsHttpSolrServer to sign in with the stored credentials and
     * set this flag only when that login succeeds.
     */
    boolean isAuthenticated();

    void setAuthenticated(boolean authenticated);

    boolean login(String username, String password);

    void processException(Exception e);

    UpdateResponse add(SolrInputDocument sdoc);

    /**
     * In the adapter test, reverse makes every sort field descending, offset skips that many
     * matches and the last argument caps the rows returned.
     */
    SolrDocumentList query(String queryStr, List<String> responseFields, List<String> sortFields,
                           boolean reverse, int offset, int maximumNumberOfDocuments);

    QueryResponse query(SolrQuery query);

    List<SolrDocument> query(String[] docIds, int offset, int maximumNumberOfDocuments);

    void deleteById(List<String> idList);

    UpdateResponse deleteByQuery(String queryStr);

    String getLoginUrl();

    void setLoginUrl(String url);
}
