package com.selmevia.publisher.common.solr;

import com.selmevia.publisher.common.http.PublisherLogin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;

/**
 * Wraps a solrj server with a login against loginUrl and bounded retries. Each update, delete and
 * query is tried up to retry times before failing with a RuntimeException.
 */
public class PublisherSolrServerAdapter implements SolrServerAdapter {

    protected Log logger = LogFactory.getLog(getClass());

    protected CommonsHttpSolrServer commonsHttpSolrServer = null;

    protected boolean isAuthenticated = false;

    protected String loginUrl = "http://localhost:8180/las/login.htm";

    protected int retry = 2;

    /**
     * Updates sent with this become searchable within one second without an explicit commit.
     */
    protected static final int COMMIT_WITHIN_MILLISECONDS = 1000;

    protected PublisherLogin publisherLogin = null;

    /**
     * These are static, so setUsername and setPassword on any adapter change the credentials every
     * instance uses in login().
     */
    private static String username = null;
    private static String password = null;



    /**
     * This method gets the authenticated {@link org.apache.solr.client.solrj} object. If not yet
     * logged in, it logs in and keeps the authenticated flag. If the flag is set, returns the
     * current authenticated commonsHttpSolrServer.
     *
     * @return commonsHttpSolrServer authenticated solrj client
     */
    @Override
    public CommonsHttpSolrServer getCommonsHttpSolrServer() {
        // A failed login leaves the flag false, so the next call tries again. The server is
        // returned either way.
        if (!isAuthenticated) {
            isAuthenticated = login();
        }
        return commonsHttpSolrServer;
    }

    /**
     * This method sets {@link org.apache.solr.client.solrj}
     *
     * @param server
     */
    @Override
    public void setCommonsHttpSolrServer(CommonsHttpSolrServer server) {
        commonsHttpSolrServer = server;
    }

    /**
     * This method returns the true if it's already authenticated for session
     *
     */
    @Override
    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    /**
     * This method sets boolean flag true if this is authenticated.
     *
     * @param authenticated
     */
    @Override
    public void setAuthenticated(boolean authenticated) {
        isAuthenticated = authenticated;
    }

    public void init() {
    }

    /**
     * This method tries to login using the class attribute username and password. If they are not
     * set or incorrect, it will fail.
     *
     * @return true if the attempt is successful.
     */
    public boolean login() {
        return login(username, password);
    }

    /**
     * This method tries to login at the login URL using the parameter username and
     * password
     *
     * @param username
     * @param password
     * @return true if the attempt is successful.
     */
    @Override
    public boolean login(String username, String password) {
        // Requires setCommonsHttpSolrServer to have been called first. Logging in through the
        // server's own HttpClient lets later Solr requests reuse the session it opens.
        HttpClient client = commonsHttpSolrServer.getHttpClient();
        PublisherLogin login = new PublisherLogin(loginUrl, client);
        return login.login(username, password);
    }

    @Override
    public void processException(Exception e) {

        if (e instanceof SolrException
                || e instanceof SolrServerException) {
            String msg = e.getMessage();
            Throwable t = e.getCause();
            SolrException se = null;
            String solrMsg = null;
            if (t != null && t instanceof SolrException) {
                se = (SolrException)t;
                solrMsg = se.getMessage();
            }

            // A 302 redirect or a 401 is taken as an expired session, whether it shows in the
            // message text or in the code of a wrapped SolrException.
            if( (msg != null && msg.contains("Moved Temporarily")) ||
                    (se != null && (se.code() == HttpStatus.SC_MOVED_TEMPORARILY ||
                            se.code() == HttpStatus.SC_UNAUTHORIZED)) ||
                    (solrMsg != null && (solrMsg.contains("Moved Temporarily") ||
                            solrMsg.contains("Unauthorized"))) )
            {
                logger.info("Auth session expired. need to re-login.");
                // Logs in again and returns normally, so the caller's retry loop resends the
                // request. The isAuthenticated flag is left as it is.
                login();
            } else {
                // Other Solr errors are only logged, and the caller still retries.
                logger.error("Solr Exception ", e);
            }
        } else {
            e.printStackTrace();
            // Anything that is not a Solr error leaves the retry loop at once as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }


    /**
     * This method adds one Solr document to the index.
     *
     * @param sdoc
     * @return UpdateResponse
     */
    @Override
    public UpdateResponse add(SolrInputDocument sdoc) {

        UpdateResponse response = null;
        Exception exception = null;

        int num = 0;
        // With retry = 2 this makes at most two attempts. A retry of 0 or less makes none and
        // returns null.
        while (num++ < retry) {
            try {
                SolrServer server = getCommonsHttpSolrServer();
                UpdateRequest up = new UpdateRequest();
                up.add(sdoc);
                up.setCommitWithin(COMMIT_WITHIN_MILLISECONDS);
                response = up.process(server);

                logger.warn("add(..): response status = " + response.getStatus());
                break;  // success
            } catch (Exception e) {
                exception = e;
                processException(e);
            }
        }

        // When failed all retries
        if (response == null && exception != null) {
            // Reached only when every attempt failed; the last exception becomes the cause.
            throw new RuntimeException(exception);
        }
        return response;
    }

    /**
     * This method commits data to the index.
     *
     * @return UpdateResponse
     */
    public UpdateResponse commit() {
        UpdateResponse response = null;
        Exception exception = null;

        int num = 0;
        // Same attempt limit as add; a retry of 0 or less returns null.
        while (num++ < retry) {
            try {
                response = getCommonsHttpSolrServer().commit();

                logger.warn("commit(): committed. response status = " + response.getStatus());
                break;  // success
            } catch (Exception e) {
                exception = e;
                processException(e);
            }
        }

        // When failed all retries
        if (response == null && exception != null) {
            throw new RuntimeException(exception);
        }
        return response;
    }

    /**
     * This method builds a Solr query from the parameters and returns the matching documents.
     */
    @Override
    public SolrDocumentList query(String queryStr,
                                  final List<String> responseFields,
                                  final List<String> sortFields, boolean reverse,
                                  int offset, int maximumNumberOfDocuments) {
        SolrDocumentList sdList = null;
        QueryResponse response = null;
        Exception exception = null;

        SolrQuery query = new SolrQuery();

        //Solr Query
        if (responseFields != null) {
            for (String responseFieldName : responseFields) {
                query.addField(responseFieldName);
            }
        }
        query.setQuery(queryStr);
        // offset is the index of the first hit and maximumNumberOfDocuments the page size. For
        // example, offset 20 with 10 rows returns hits 20 to 29.
        query.setStart(offset);
        query.setRows(maximumNumberOfDocuments);

        //Sort
        if (sortFields != null) {
            for (String f : sortFields) {
                // reverse applies to every sort field at once. Fields are added in list order, so
                // the first one sorts first.
                if (reverse) {
                    query.addSortField(f, SolrQuery.ORDER.desc);
                } else {
                    query.addSortField(f, SolrQuery.ORDER.asc);
                }
            }
        }

        response = query(query);
        logger.debug("query response =  " + response);

        // When failed all retries
        if (response == null) {
            // query(SolrQuery) already throws when all attempts fail, so this is reached only when
            // no attempt was made, and the cause is null.
            throw new RuntimeException(exception);
        }
        sdList = response.getResults();
        if (logger.isDebugEnabled()) {
            long numFound = sdList.getNumFound();
            logger.debug("found the number of documents: " + numFound);
        }
        return sdList;
    }

    /**
     * This method sends the Solr query to the Solr client to get Solr result.
     *
     * @param query
     * @return QueryResponse
     */
    @Override
    public QueryResponse query(SolrQuery query) {

        logger.debug("query(): query = " + query.toString());
        QueryResponse response = null;
        Exception exception = null;

        int num = 0;
        while (num++ < retry) {
            try {
                // The first attempt is not logged as a retry.
                if (num > 1) {
                    logger.warn("query(..): Retry #" + (num - 1));
                }
                logger.debug("query(..): sends a query to solr and waiting: query =  " + query);
                response = getCommonsHttpSolrServer().query(query);
                logger.debug("query(..): solrj response = " + response);
                break;  // success
            } catch (Exception e) {
                exception = e;
                processException(e);
            }
        }

        // When failed all retries
        if (response == null && exception != null) {
            // Includes the base URL because a wrong URL or a down server is a common cause of
            // repeated failure.
            logger.error("query(..): message = " + exception.getMessage()
                    + ": Check the URL and the server: "
                    + commonsHttpSolrServer.getBaseURL());
            throw new RuntimeException(exception);
        }
        return response;
    }

    /**
     * This method gets all Solr documents using the parameter docIds, one page at a time.
     *
     * @param docIds
     * @param offset
     * @param maximumNumberOfDocuments
     * @return the documents found for the requested page of ids
     */
    @Override
    public List<SolrDocument> query(final String[] docIds, int offset,
                                    int maximumNumberOfDocuments) {

        List<SolrDocument> solrDocs = new ArrayList<SolrDocument>();

        if (docIds != null && docIds.length > 0) {
            int i = offset;
            // The page indexes into docIds, not into search hits. With 10 ids, offset 8 and size
            // 5, end is clipped to 10 and ids 8 and 9 are fetched. An offset at or past the end
            // gives an empty list.
            int end = offset + maximumNumberOfDocuments;

            if (end > docIds.length) {
                end = docIds.length;
            }

            // Sends one query per id. Ids with no match are skipped, so the list can be shorter
            // than the page.
            for (; i < end; i++) {
                SolrQuery query = new SolrQuery();
                // Escape '~', ':', spaces and every other query-syntax character.
                String id = ClientUtils.escapeQueryChars(docIds[i]);
                query.setQuery("id:" + id);
                QueryResponse rsp = query(query);
                if (rsp != null) {
                    SolrDocumentList docs = rsp.getResults();

                    // just one
                    if (docs.size() > 0) {
                        SolrDocument d = docs.get(0);
                        if (d != null) {
                            solrDocs.add(d);
                        }
                    }
                }
            }

        }
        return solrDocs;
    }

    /**
     * This method delete Solr documents by its ID list. It uses Solr ID, not Lucene ID.
     *
     * @param idList
     */
    @Override
    public void deleteById(final List<String> idList) {

        UpdateResponse response = null;
        Exception exception = null;

        int num = 0;
        while (num++ < retry) {
            try {
                response = getCommonsHttpSolrServer().deleteById(idList);
                logger.warn("deleteById(..): response status = " + response.getStatus());

                break;  // success
            } catch (Exception e) {
                exception = e;
                processException(e);
            }
        }

        // When failed all retries
        if (response == null && exception != null) {
            throw new RuntimeException(exception);
        }

    }

    /**
     * This method adds Solr documents in batch. It uses UpdateRequest with a commit within one
     * second after adding a set of SolrInputDocument's to the index.
     *
     * @param sdocs
     * @return UpdateResponse
     */
    public UpdateResponse batchAdd(List<SolrInputDocument> sdocs) {
        UpdateResponse response = null;
        Exception exception = null;

        int num = 0;
        while (num++ < retry) {
            try {
                SolrServer server = getCommonsHttpSolrServer();
                UpdateRequest up = new UpdateRequest();
                up.add(sdocs);
                up.setCommitWithin(COMMIT_WITHIN_MILLISECONDS);
                response = up.process(server);

                logger.debug("batchAdd(..): response status = " + response.getStatus());
                break;  // success
            } catch (Exception e) {
                exception = e;
                processException(e);
            }
        }

        // When failed all retries
        if (response == null && exception != null) {
            throw new RuntimeException(exception);
        }
        return response;
    }

    @Override
    public UpdateResponse deleteByQuery(String queryStr) {
        logger.debug("deleteByQuery(): queryStr = " + queryStr);

        UpdateResponse response = null;
        Exception exception = null;

        int num = 0;
        while (num++ < retry) {
            try {
                // The first attempt is not logged as a retry.
                if (num > 1) {
                    logger.warn("deleteByQuery(..): Retry #" + (num - 1));
                }
                logger.debug("deleteByQuery(..): sends a query to solr and waiting: query =  " + queryStr);
                response = getCommonsHttpSolrServer().deleteByQuery(queryStr);
                logger.debug("deleteByQuery(..): solrj response = " + response);
                break;  // success
            } catch (Exception e) {
                exception = e;
                processException(e);
            }
        }

        // When failed all retries
        if (response == null && exception != null) {
            logger.error("deleteByQuery(..): message = " + exception.getMessage()
                    + ": Check the URL and the server: "
                    + commonsHttpSolrServer.getBaseURL());
            throw new RuntimeException(exception);
        }
        return response;
    }

    @Override
    public String getLoginUrl() {
        return loginUrl;
    }

    @Override
    public void setLoginUrl(String url) {
        this.loginUrl = url;
    }

    public void setUsername(String user) {
        username = user;
    }

    public void setPassword(String pass) {
        password = pass;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int count) {
        // This is the total number of attempts: 2 means one try plus one retry, and 0 means no
        // request is sent.
        this.retry = count;
    }
}
