/*
 * Final outcome of a folder upload, adding the count of files sent successfully to the inherited
 * total.
 */
package com.syderia.enforcement.model;

public class UploadMediaFolderResult extends UploadMediaFolderUpdate
{
    private int _successfullUploadFileCount;

    public UploadMediaFolderResult(int totalFileCount, int successfullUploadFileCount)
    {
        // Sets the inherited current count equal to the total and the file name to empty, since no
        // file is in progress.
        super(totalFileCount, "", totalFileCount);

        _successfullUploadFileCount = successfullUploadFileCount;
    }

    public int getSuccessfullUploadFileCount()
    {
        return _successfullUploadFileCount;
    }
}
