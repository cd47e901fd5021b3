/*
 * Holds settings for uploading media to Amazon S3, read from a JSON object. The folder name is not
 * part of that JSON and is supplied afterwards through its setter.
 */
package com.syderia.enforcement.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaStorageConfiguration {
    private String _amazonRootUrl;
    private String _amazonAccessKey;
    private String _signedPolicy;
    private String _policy;
    private String _mediaUploadPath;
    private String _mediaFolderName;

    public MediaStorageConfiguration(JSONObject jsonObject) {
        // Keys are read in order with getString, so the first missing key leaves it and every
        // later field null. The exception is swallowed, so a partly filled object is still
        // returned.
        try {
            _amazonRootUrl = jsonObject.getString("AmazonS3RootUrl");
            _amazonAccessKey = jsonObject.getString("AmazonS3AccessKey");
            _signedPolicy = jsonObject.getString("SignedPolicy");
            _policy = jsonObject.getString("Policy");
            _mediaUploadPath = jsonObject.getString("MediaUploadPath");
        } catch (JSONException je) {

        }
    }

    public String getMediaFolderName() {
        return _mediaFolderName;
    }

    public void setMediaFolderName(String value) {
        _mediaFolderName = value;
    }

    public String getAmazonRootUrl() { return _amazonRootUrl; }

    public String getAmazonAccessKey() { return _amazonAccessKey; }

    public String getSignedPolicy() { return  _signedPolicy; }

    public String getPolicy() { return _policy; }

    public String getMediaUploadPath() { return _mediaUploadPath; }
}
