/*
 * Describes a captured media item by filename, type and thumbnail, and writes items as JSON text
 * through string formatting for requests.
 */
package com.syderia.enforcement.model;

import android.graphics.Bitmap;

import java.util.List;

public class MediaFile {
    private String _filename;
    private MediaType _mediaType;
    private Bitmap _thumbnail;

    public MediaFile(String filename, MediaType mediaType, Bitmap thumbnail) {
        _filename = filename;
        _mediaType = mediaType;
        _thumbnail = thumbnail;
    }

    public String getFilename() { return _filename; }

    public MediaType getMediaType() { return _mediaType; }

    public Bitmap getThumbnail() { return _thumbnail; }

    /**
     * Builds a named member fragment rather than a complete object. Prefix "Media" with two files
     * gives "Media":[{...},{...}], and an empty list gives "Media":[].
     */
    public static String JSONSerializeArray(String prefix, List<MediaFile> mediaFilesToSerialize) {
        StringBuilder sb = new StringBuilder(String.format("\"%s\":[", prefix));
        boolean first = true;

        for (MediaFile mediaFile : mediaFilesToSerialize) {
            if (!first) { sb.append(","); }

            sb.append(mediaFile.JSONSerialize());
            first = false;
        }

        sb.append("]");

        return sb.toString();
    }

    public String JSONSerialize() {
        // The type is written as its index in quotes, so a Video file produces "MediaType":"1".
        return String.format("{\"FileName\":\"%s\", \"MediaType\":\"%s\"}", _filename, String.valueOf(getMediaType().getIndex()));
    }

    /**
     * Indices 0 to 3 are the codes written by JSONSerialize.
     */
    public enum MediaType {
        Photo(0),
        Video(1),
        Recording(2),
        Thumbnail(3),;

        private int _index;

        MediaType(int index)
        {
            _index = index;
        }

        public int getIndex() { return _index; }
    }
}
