/*
 * Input for UploadMediaFolderAsyncTask, pairing a folder with the storage configuration used to
 * post its files.
 */
package com.syderia.enforcement.model;

import java.io.File;

public class UploadMediaFolderJob
{
    /**
     * Supplies the upload URL, key prefix, access key, policy and signature for each POST.
     */
    private MediaStorageConfiguration _mediaStorageConfiguration;
    private File _mediaDir;

    public UploadMediaFolderJob(
            MediaStorageConfiguration mediaStorageConfiguration,
            File mediaDir)
    {
        _mediaStorageConfiguration = mediaStorageConfiguration;
        _mediaDir = mediaDir;
    }

    public MediaStorageConfiguration getMediaStorageConfiguration()
    {
        return _mediaStorageConfiguration;
    }

    public File getMediaDir()
    {
        return _mediaDir;
    }
}
