/*
 * Progress snapshot for one folder upload: the 1-based number of the file being sent, its name,
 * the folder's file total and a running byte count. The task keeps one instance per file and adds
 * to its byte count as chunks are written.
 */
package com.syderia.enforcement.model;

public class UploadMediaFolderUpdate
{
    private int _currentFileCount;
    private String _currentFileName;
    private int _totalFileCount;
    /**
     * Starts at 0 and grows only through addToUploadByteCount.
     */
    private long _uploadByteCount;

    public UploadMediaFolderUpdate(int currentFileCount, String currentFileName, int totalFileCount)
    {
        _currentFileCount = currentFileCount;
        _currentFileName = currentFileName;
        _totalFileCount = totalFileCount;
    }

    public int getCurrentFileCount() { return _currentFileCount; }

    public String getCurrentFileName()
    {
        return _currentFileName;
    }

    public int getTotalFileCount()
    {
        return _totalFileCount;
    }

    public long getUploadByteCount()
    {
        return _uploadByteCount;
    }

    public void addToUploadByteCount(long count)
    {
        _uploadByteCount += count;
    }
}
