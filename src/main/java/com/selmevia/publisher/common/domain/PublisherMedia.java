/*
 * Holds one media record as named, multi-valued fields inherited from SolrObject, plus a few
 * scalar ids kept outside that map. Reads go through getFieldValue and fieldLinkedHashMap: the
 * media id, the collection id and per-resolution image data are derived from fields such as
 * urlSizeN and _luna_media_width_N, and fullTextUrl picks the last complete resolution. Writes go
 * the other way in prepareSolrInputDocument, which copies non-empty field values and then lets
 * each part add its own. A static list built once at class load names the Solr fields treated as
 * required, and isSerializableFields decides which fetched fields are kept.
 */
package com.selmevia.publisher.common.domain;

import com.luna.insight.server.ImageFile;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.solr.common.SolrInputDocument;

@XmlRootElement(name = "PublisherMedia")
public class PublisherMedia extends SolrObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 700L;
	
	/**
	 * SolrMediaDAO builds its query field name by joining MEDIA_COLLECTION_ID with _SORTABLE,
	 * which gives mediaCollectionId_sortable.
	 */
	public static String MEDIA_COLLECTION_ID = "mediaCollectionId";
	public static String MEDIA_ID = "mediaId";
	public static String SIMPLE_SEARCH_FIELD = "simpleSearchField";
	public static String FULL_TEXT_SEARCH_FIELD = "fullTextSearchField";
	public static String ANCILLARY_INDEX_FIELD = "ancillaryIndexField";
	
	public static String SOURCE_LIBRARY_MANAGER = "library_manager";
	public static String SOURCE_INSIGHT = "insight";
	
	public static String _SORTABLE = "_sortable";
	public static final String LUNA_DISPLAY_FIELD_PREFIX = "_luna_display_";  
	public static final String LUNA_DISPLAY_ENTITY_PREFIX = "_luna_display_entity_";
	public static final String LUNA_MEDIA_FIELD_PREFIX = "_luna_media_";
	public static final String LUNA_MEDIA_FIELD_METADATA_PREFIX = LUNA_MEDIA_FIELD_PREFIX + "metadata";
	public static final String LUNA_DISPLAY_MEDIA_FIELD_PREFIX = "_luna_display_media_";

	public static final String LUNA_MEDIA_FIELD_EXIF_PREFIX = "_luna_media_exif_";
	public static final String LUNA_DISPLAY_MEDIA_EXIF_PREFIX = "_luna_display_media_exif_";
	public static final String LUNA_MEDIA_FIELD_XMP_PREFIX = "_luna_media_xmp_";
	public static final String LUNA_DISPLAY_MEDIA_XMP_PREFIX = "_luna_display_media_xmp_";
	public static final String LUNA_MEDIA_FIELD_IPTC_PREFIX = "_luna_media_iptc_";
	public static final String LUNA_DISPLAY_MEDIA_IPTC_PREFIX = "_luna_display_media_iptc_";
	public static final String LUNA_MEDIA_FIELD_CUSTOM_PREFIX = "_luna_media_custom_";
	public static final String LUNA_DISPLAY_MEDIA_CUSTOM_PREFIX = "_luna_display_media_custom_";
	
	public static final String MEDIA_FIELD_GROUP_EXIF = "MEDIA_EXIF";
	public static final String MEDIA_FIELD_GROUP_IPTC = "MEDIA_IPTC";
	public static final String MEDIA_FIELD_GROUP_XMP = "MEDIA_XMP";
	public static final String MEDIA_FIELD_GROUP_CUSTOM = "MEDIA_CUSTOM";

	/**
	 * lunaMediaImageData reads resolution slots 0 through RESOLUTIONS - 1, that is 0 to 7.
	 */
	public static final int RESOLUTIONS = 8;

	/**
	 * Filled once by the static block below. Both accessors return this same shared list, so
	 * anything a caller adds is seen by every instance.
	 */
	private static final List<String> lunaSolrRequiredFields = new ArrayList<String>();

    public List<String> getLunaSolrRequiredFields() {
        return lunaSolrRequiredFields;
    }

    public static List<String> lunaSolrRequiredFields() {
        return lunaSolrRequiredFields;
    }

    static {
		// Indexed names are generated for suffixes 0 through 8; for example i = 2 yields urlSize2,
		// _luna_media_format_2, _luna_media_height_2, _luna_media_width_2 and
		// _luna_resolutionSize_2.
		final int NUMBER_OF_MEDIA_ARRAY_ELEMENTS = 9;
		String[] LunaSolrRequiredFieldsNoArray = new String[] {
			"displayTitle",
			"displayTitle_sortable",
			"id",
			"id_sortable",
			"institutionId",
			"institutionId_sortable",
			"mediaCollectionId",
			"mediaCollectionId_sortable",
			"mediaId",
			"mediaId_sortable",
			"mediaType",
			"mediaType_sortable",
			"objectId",
			"objectId_sortable",
			"uniqueCollectionId",
			"uniqueCollectionId_sortable",
			"_luna_collection",
			"_luna_display__luna_collection"
		};

		String[] w4Fields = new String[]{ "_luna_what", "_luna_when", "_luna_where", "_luna_who" };
		String[] urlSizeFields = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
		String[] _luna_media_formatFields = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
		String[] _luna_media_heightFields = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
		String[] _luna_media_widthFields = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
		String[] _luna_resolutionSizeFields = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];


		for(int i = 0;i < NUMBER_OF_MEDIA_ARRAY_ELEMENTS;i++){
			urlSizeFields[i] = "urlSize" + i;
			_luna_media_formatFields[i] = "_luna_media_format_" + i;
			_luna_media_heightFields[i] = "_luna_media_height_" + i;
			_luna_media_widthFields[i] = "_luna_media_width_" + i;
			_luna_resolutionSizeFields[i] = "_luna_resolutionSize_" + i;
		};

		// The list ends up as the 18 fixed names, then the four _luna_ w-fields, then each indexed
		// group of nine in turn, 67 entries in all.
		lunaSolrRequiredFields.addAll(Arrays.asList(LunaSolrRequiredFieldsNoArray));
		lunaSolrRequiredFields.addAll(Arrays.asList(w4Fields));
		lunaSolrRequiredFields.addAll(Arrays.asList(urlSizeFields));
		lunaSolrRequiredFields.addAll(Arrays.asList(_luna_media_formatFields));
		lunaSolrRequiredFields.addAll(Arrays.asList(_luna_media_heightFields));
		lunaSolrRequiredFields.addAll(Arrays.asList(_luna_media_widthFields));
		lunaSolrRequiredFields.addAll(Arrays.asList(_luna_resolutionSizeFields));

	}

	
	protected String institutionId = null;
	/**
	 * These ids start at -1 and keep that value until a setter runs; vcId starts as "NA".
	 */
	protected long uniqueCollectionId = -1;
	protected long collectionId = -1;
	protected long userId;
	protected String vcId = "NA"; 
	protected long objectId = -1;
	protected String mediaTypeString = null;
	protected boolean fullTextIndexed = false;
	
	/**
	 * Every new instance is tagged with the library manager source and the LunaMedia column
	 * family; clone later overwrites source with the original's value.
	 */
	public PublisherMedia() {
		source = SOURCE_LIBRARY_MANAGER;
		columnFamilyName = "LunaMedia";
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(String id) {
		this.institutionId = id;
	}

	public long getUniqueCollectionId() {
		return uniqueCollectionId;
	}

	public void setUniqueCollectionId(long id) {
		this.uniqueCollectionId = id;
	}

	public long getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(long id) {
		this.collectionId = id;
	}

	public String getVcId() {
		return vcId;
	}

	public void setVcId(String s) {
		vcId = s;
	}
	
	public long getObjectId() {
		return objectId;
	}
	
	public void setObjectId(long oid) {
		this.objectId = oid;
	}

	public String getMediaCollectionId() {
		String id = null;
		// Returns the first value only, or null when the field is absent.
		List<String> valueList = fieldLinkedHashMap.get(PublisherMedia.MEDIA_COLLECTION_ID);
		if (valueList != null)
			id = valueList.get(0);
		return id;
	}
	
	public void setMediaCollectionId(String mcid) {
		// Removing the key first drops every earlier value, so only the new id is kept under that
		// key.
		fieldLinkedHashMap.remove(PublisherMedia.MEDIA_COLLECTION_ID);
		addField(PublisherMedia.MEDIA_COLLECTION_ID, mcid);
	}

	public long getMediaId() {
		long mediaId = -1;
		String id = null;
		List<String> valueList = fieldLinkedHashMap.get(PublisherMedia.MEDIA_ID);
		// A mediaId field takes precedence. Otherwise an id containing a tilde is converted with
		// InsightCoreUtils.getMediaIdFromLunaMediaId; an id without a tilde leaves id null.
		if (valueList != null) {
			id = valueList.get(0);
		} else if (fieldLinkedHashMap.containsKey("id")) {
			// Check id field
			valueList = fieldLinkedHashMap.get("id");
			if (valueList != null && valueList.get(0).contains("~")) {
				id = String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(valueList.get(0)));
			}
		}
		
		// If no id was found or it is not a number, the exception is printed and -1 is returned.
		try {
			mediaId = Long.parseLong(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mediaId;
	}
	
	public void setMediaId(long mid) {
		fieldLinkedHashMap.remove(PublisherMedia.MEDIA_ID);
		addField(PublisherMedia.MEDIA_ID, Long.toString(mid));
	}
	
	public String getFieldValueWithLastIndex(String fieldName) {
		String result = null;
		if (fieldName != null) {
			String temp = null;
			// Reads fieldName0, fieldName1 and so on, and stops at the first missing one after
			// index 0, returning the value just before it. For urlSize0 = a, urlSize1 = b and no
			// urlSize2 the result is b. A missing index 0 does not stop the scan.
			for (int i=0;; i++) {
				temp = getFieldValue(fieldName + i);
				if (i != 0 && temp == null)
					break;
				result = temp;
			}
		}
		return result;
	}
	

	@Override
	protected SolrInputDocument prepareSolrInputDocument(SolrInputDocument sDoc) {
		// Fields are written in the map's key order, with one addField call per value, so
		// multi-valued fields stay multi-valued in the document.
		Set<String> fieldNameSet = fieldLinkedHashMap.keySet();
		for (String fieldName : fieldNameSet) {
			logger.debug("prepareSolrInputDocument(..): fieldName = " + fieldName);
			List<String> fieldValueList = fieldLinkedHashMap.get(fieldName);
			// Add field to solr input doc
			for (String fieldValue : fieldValueList) {
				// Don't add empty/null fields to the doc
				if (fieldValue == null || fieldValue.length() <= 0)
					continue;
				sDoc.addField(fieldName, fieldValue);
			}
		}
		
		// Each part writes into this same document, so its fields are merged with the parent's
		// under the same names.
		if (partList.size() > 0) {
			for (SolrObject part : partList)
				part.prepareSolrInputDocument(sDoc);
		}
		
		return sDoc;
	}
	
	/**
	 * Fields starting with _luna_ are kept unless they end in _sortable. Other fields are kept
	 * unless they end in _sortable or equal simpleSearchField ignoring case. Examples: _luna_what
	 * true, id true, id_sortable false, SIMPLESEARCHFIELD false, null false.
	 */
	public static boolean isSerializableFields(String name) {
		boolean isSerializable = false;
		if (name != null) {
			if (name.startsWith("_luna_")) {
				if (!name.endsWith("_sortable")) {
					isSerializable = true;
				}
			} else if (name.endsWith("_sortable")) {
				// sortable copies are never serialized
			} else {
				if (!name.equalsIgnoreCase("simpleSearchField")) {
					isSerializable = true;
				}
			}
		}
		return isSerializable;
	}


	public boolean getFullTextIndexed() {
		return this.fullTextIndexed;
	}
	
	public void setFullTextIndexed(boolean b) {
		fullTextIndexed = b;
	}
	
	public String fullTextUrl() {
		// The largest URL is taken from the last entry of lunaMediaImageData, so an empty image
		// list gives null here.
		String url = mediaUrlOfTheLargestSize();
		logger.debug("prepareSolrInputDocument(): " + getFieldValue("mediaType"));
		// Only Book media, or MISC media whose largest URL ends in .pdf, yield a full-text URL;
		// any other type gives null.
		if (url != null && ("Book".equals(getFieldValue("mediaType")) || 
				("MISC".equals(this.getFieldValue("mediaType")) && url.endsWith(".pdf")))) {
			return url;
		}
		return null;
	}
	
	public Vector<ImageFile> lunaMediaImageData() {
		Vector<ImageFile> imageFiles = new Vector<ImageFile>();
		// Without an id no field lookups are attempted and an empty vector is returned.
		if (id() == null)
			return imageFiles;
		
		ImageFile iFile = null;
		Dimension imageSize = null;
		String url = "";
		int i;
        int width = 0;
        int height = 0;
        int resolution = 0; 
        int format = 0;
        int mediaType = 0;

        // If the mediaType cannot be read, the exception is printed and mediaType stays 0 for
        // every image.
        try {
    		String typeStr = getFieldValue("mediaType");
    		logger.debug("getLunaMediaImageDataFromSolr(): mediaType = " + typeStr);
    		mediaType = ImageFile.getMediaTypeToInt(typeStr);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        for (i = 0; i < RESOLUTIONS; i++) {
        	url = getFieldValue("urlSize" + i);
        	logger.debug("getLunaMediaImageDataFromSolr(): urlSize" + i + " = " + url);
        	// A slot without a URL is skipped without logging an error.
        	if (url == null) {
        		continue;
        	}
        	String s = null;
        	// All four numbers must parse; if any one fails, the slot is logged and skipped, so a
        	// slot is kept only with all four values. The variables are reused across slots, but
        	// each kept slot sets all four first.
        	try {
	        	s = getFieldValue("_luna_resolutionSize_" + i);
	        	logger.debug("getLunaMediaImageDataFromSolr(): resolution = " + s);
	        	resolution = Integer.parseInt(s);
        	} catch (Exception e) {
        		logger.error("getLunaMediaImageDataFromSolr(): id = " + id() + ", resolution = " + s);
        		e.printStackTrace();
        		continue;
        	}
        	try {
	        	s = getFieldValue("_luna_media_format_" + i);
	        	logger.debug("getLunaMediaImageDataFromSolr(): format = " + s);
	        	format = Integer.parseInt(s);
        	} catch (Exception e) {
        		logger.error("getLunaMediaImageDataFromSolr(): id = " + id() + ", format = " + s);
        		e.printStackTrace();
        		continue;
        	}
        	try {
	        	s = getFieldValue("_luna_media_width_" + i);
	        	logger.debug("getLunaMediaImageDataFromSolr(): width = " + s);
	        	width = Integer.parseInt(s);
        	} catch (Exception e) {
        		logger.error("getLunaMediaImageDataFromSolr(): id = " + id() + ", width = " + s);
        		e.printStackTrace();
        		continue;
        	}
        	try {
	        	s = getFieldValue("_luna_media_height_" + i);
	        	logger.debug("getLunaMediaImageDataFromSolr(): height = " + s);
	        	height = Integer.parseInt(s);
        	} catch (Exception e) {
        		logger.error("getLunaMediaImageDataFromSolr(): id = " + id() + ", height = " + s);
        		e.printStackTrace();
        		continue;
        	}
        	// Slots are added in index order, so the last element is the highest complete slot,
        	// which mediaUrlOfTheLargestSize treats as the largest.
        	imageSize = new Dimension(width, height);
    		iFile = new ImageFile(imageSize, resolution, url, format, mediaType);
    		imageFiles.add(iFile);
        }
        	
		return imageFiles;
	}

	protected String mediaUrlOfTheLargestSize() {
		String url = null;
		Vector<ImageFile> iFiles = lunaMediaImageData();
		if (iFiles.size() > 0) {
			// The whole image list is rebuilt on each call and only its last element is used.
			ImageFile f = iFiles.get(iFiles.size() - 1);
			url = f.getUrl();
		}
		return url;
	}

	@Override
	public PublisherMedia clone() throws CloneNotSupportedException {
		// Starts from a fresh instance, so the constructor defaults apply first. The scalar fields
		// kept outside the field map, plus commit, indexInitiated, source and status, are then
		// copied across explicitly.
		PublisherMedia pm = new PublisherMedia();
		clone(pm);
		pm = (PublisherMedia) prepareObject(pm);
		pm.setCollectionId(this.collectionId);
		pm.setCommit(this.commit);
		pm.setFullTextIndexed(this.fullTextIndexed);
		pm.setIndexInitiated(this.indexInitiated);
		pm.setInstitutionId(this.institutionId);
		pm.setObjectId(this.objectId);
		pm.setSource(this.source);
		pm.setStatus(this.status);
		pm.setUniqueCollectionId(this.uniqueCollectionId);
		pm.setVcId(this.vcId);
		pm.setUserId(this.userId);
		return pm;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
