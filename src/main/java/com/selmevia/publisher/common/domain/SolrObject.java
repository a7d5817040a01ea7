/*
 * Keeps a Solr document's fields as ordered lists of strings, plus nested part objects, for
 * subclasses that turn them into a SolrInputDocument. addField appends to a field, creating it on
 * first use, and getFieldValue reads its first value. clone and prepareObject are the two halves
 * of copying: one copies the fields into fresh lists, the other hands over the parts. The
 * remaining setters only store values; nothing here reads them.
 */
package com.selmevia.publisher.common.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrInputDocument;

/**
 * An object kept in Solr: its fields in fieldLinkedHashMap, field name to its list of string
 * values in insertion order, and its parts in partList.
 */
public abstract class SolrObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so that a deserialized object still has it.
	 */
	protected static final Log logger = LogFactory.getLog(SolrObject.class);

	/**
	 * Keeps the order of each name's first addField, and the tests show that order carried into
	 * the SolrInputDocument; a list may hold nulls.
	 */
	protected LinkedHashMap<String, List<String>> fieldLinkedHashMap = new LinkedHashMap<String, List<String>>();
	/**
	 * Parts are written after this object's own fields, as the abstract method states and the
	 * tests show.
	 */
	protected List<SolrObject> partList = new ArrayList<SolrObject>();

	protected String source = null;
	protected String columnFamilyName = null;
	protected boolean commit = false;
	protected boolean indexInitiated = false;
	protected String status = null;

	/**
	 * Writes this object's fields, then its parts', to sDoc.
	 */
	protected abstract SolrInputDocument prepareSolrInputDocument(SolrInputDocument sDoc);

	/**
	 * Appends value to the field; each value of a collection is appended. A null value is kept as
	 * null, other values as their strings.
	 */
	public void addField(String name, Object value) {
		List<String> valueList = fieldLinkedHashMap.get(name);
		// A field first named with an empty collection still gets an empty list, so it exists but
		// getFieldValue gives null for it.
		if (valueList == null) {
			valueList = new ArrayList<String>();
			fieldLinkedHashMap.put(name, valueList);
		}
		// Only one level is flattened: a nested collection becomes one string, and an array, not
		// being a Collection, is stored as its toString.
		if (value instanceof Collection) {
			for (Object v : (Collection<?>) value)
				valueList.add(v == null ? null : v.toString());
		} else {
			valueList.add(value == null ? null : value.toString());
		}
	}

	/**
	 * @return the first value of the field, or null when it has none
	 */
	public String getFieldValue(String name) {
		List<String> valueList = fieldLinkedHashMap.get(name);
		// A stored null first value also gives null, so a missing field and a null value look
		// alike here.
		return valueList == null || valueList.isEmpty() ? null : valueList.get(0);
	}

	public String id() {
		return getFieldValue("id");
	}

	/**
	 * Copies this object's fields into o, each in a list of its own.
	 */
	protected void clone(SolrObject o) {
		// Each list is copied, so later appends on o leave this object's lists unchanged, though
		// the strings themselves are shared. A field of the same name already in o is replaced;
		// other fields of o stay.
		for (Map.Entry<String, List<String>> field : fieldLinkedHashMap.entrySet())
			o.fieldLinkedHashMap.put(field.getKey(), new ArrayList<String>(field.getValue()));
	}

	/**
	 * Gives o this object's parts.
	 *
	 * @return o
	 */
	protected SolrObject prepareObject(SolrObject o) {
		// The parts are appended by reference, so o and this object then share the same part
		// objects; parts already in o stay.
		o.partList.addAll(partList);
		return o;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setColumnFamilyName(String columnFamilyName) {
		this.columnFamilyName = columnFamilyName;
	}

	public void setCommit(boolean commit) {
		this.commit = commit;
	}

	public void setIndexInitiated(boolean indexInitiated) {
		this.indexInitiated = indexInitiated;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
