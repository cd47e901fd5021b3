package com.syderia.enforcement.model.camera;

import com.syderia.enforcement.model.MediaFile;

/**
 * Defines the contract to fullfill to listen for when photos are saved.
 * 
 *
 */
public interface PhotoSavedListener {
	/**
	 * Called once for the full photo and once for its thumbnail; mediaType tells the two apart.
	 */
	public void onPhotoSaved(String photoFilePath, String photoFileName, MediaFile.MediaType mediaType);
}
