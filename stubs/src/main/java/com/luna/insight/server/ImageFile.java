package com.luna.insight.server;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the image file class of an outside server product, which can't be had here. It
 * holds what PublisherMedia gives it and maps a media-type name to its int code.
 */
public class ImageFile {

	/**
	 * The media-type names this stand-in knows; a name's code is its index.
	 */
	private static final List<String> MEDIA_TYPES = Arrays.asList("Image", "Book", "Audio", "Video", "MISC");

	protected Dimension size;
	protected int resolution;
	protected String url;
	protected int format;
	protected int mediaType;

	public ImageFile(Dimension size, int resolution, String url, int format, int mediaType) {
		this.size = size;
		this.resolution = resolution;
		this.url = url;
		this.format = format;
		this.mediaType = mediaType;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @throws IllegalArgumentException for a name that is not in the table, null included
	 */
	public static int getMediaTypeToInt(String name) {
		int code = MEDIA_TYPES.indexOf(name);
		if (code < 0)
			throw new IllegalArgumentException("Unknown media type: " + name);
		return code;
	}
}
