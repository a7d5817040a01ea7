/*
 * Contract for media lookups, counting and deletion by primary key, media id, collection id, page
 * or example object; the tests call these on SolrMediaDAO, where findByMediaId takes the whole '~'
 * id and gives null when nothing matches.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

public interface MediaDAO {

	PublisherMedia findByPrimaryKey(Long id);

	PublisherMedia findByMediaId(String mediaId);

	List<PublisherMedia> findByCollectionId(String collectionId);

	List<PublisherMedia> findAll(int startIndex, int fetchSize);

	List<PublisherMedia> findByExample(PublisherMedia exampleInstance, String[] excludeProperty);

	void deleteByCollectionId(String collectionId);

	long getCountByCollectionId(String collectionId);
}
