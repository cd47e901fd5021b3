/*
 * Shows a live preview from the device's back-facing camera and saves each captured picture as a
 * full-size JPEG plus a thumbnail in the media directory. Surface callbacks and findAndOpenCamera
 * all call startCameraPreview, which only configures and starts the preview once a camera is open
 * and the surface size is known; closeCamera releases the camera when the surface is destroyed.
 * capturePhoto routes the JPEG bytes to onPictureTaken, which calls savePhoto for the full image
 * and then, using the returned UUID stem, for a thumbnail with a t_ prefix. Each written file is
 * announced to registered PhotoSavedListeners with its media type.
 */
package com.syderia.enforcement.model.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.syderia.enforcement.CameraLoggingService;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class CapturePhotoView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {
	private Camera _camera;
	/**
	 * Stays -1 when no back-facing camera was found; otherwise holds the index passed to
	 * Camera.open.
	 */
	private int _cameraId = -1;
	/**
	 * Zero until surfaceChanged reports the surface size; startCameraPreview configures the camera
	 * only while both are positive and then overwrites them with the camera's preview size.
	 */
	private int _width = 0, _height = 0;
	private List<PhotoSavedListener> _photoListeners = new ArrayList<PhotoSavedListener>();

	/**
	 * Releases the camera if the view is collected without surfaceDestroyed having closed it;
	 * closeCamera does nothing once _camera is null.
	 */
	protected void finalize() throws Throwable {
		Log.d("CapturePhotoView", "finalize");
		closeCamera();
		super.finalize();
	}
	
	public CapturePhotoView(Context context) {
		super(context);
		setup();
	}
	
	public CapturePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	public CapturePhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		CameraLoggingService.d("CapturePhotoView.surfaceChanged", "tick");
		Log.d("CapturePhotoView", "Camera surface changed");
		_width = w;
		_height = h;
		startCameraPreview();
	}

	/**
	 * Unless an earlier surfaceChanged already set the sizes, startCameraPreview here only
	 * attaches the holder and does not start the preview.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		CameraLoggingService.d("CapturePhotoView.surfaceCreated", "tick");
		Log.d("CapturePhotoView", "Camera surface created");
		startCameraPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		CameraLoggingService.d("CapturePhotoView.surfaceDestroyed", "tick");
		Log.d("CapturePhotoView", "Camera surface destroyed");
		closeCamera();
	}
	
	public void addPhotoSavedListener(PhotoSavedListener listener) {
		CameraLoggingService.d("CapturePhotoView.addPhotoSavedListener", "tick");
		if (_photoListeners.contains(listener) == false) {
			CameraLoggingService.d("CapturePhotoView.addPhotoSavedListener2", "tick");
			_photoListeners.add(listener);
		}
	}

	public void findAndOpenCamera() {
		CameraLoggingService.d("CapturePhotoView.findAndOpenCamera", "tick");
		// The same toast is shown whether the device has no camera feature or no back-facing
		// camera; in both cases _camera stays null, so capture, torch toggling and focus calls do
		// nothing.
		if (getContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA) == false) {
			Toast.makeText(getContext(), "No camera found on this device.", Toast.LENGTH_LONG).show();
		} else {
			// find back facing camera
			_cameraId = findBackFacingCamera();
			if (_cameraId < 0) {
				Toast.makeText(getContext(), "No camera found on this device.", Toast.LENGTH_LONG).show();
			} else {
				try {
					// Camera.open throws a RuntimeException when the camera is in use or
					// unavailable, which is caught below with a toast.
					_camera = Camera.open(_cameraId);
					startCameraPreview();
				}  catch(RuntimeException e) {
					CameraLoggingService.d("CapturePhotoView.findAndOpenCamera.EXCEPTION", Arrays.toString(e.getStackTrace()));
					Toast.makeText(getContext(), "Camera currently unavailable.", Toast.LENGTH_LONG).show();
				}
		 
			}
		}
	}
	
	/**
	 * Applies the mode only when the device has a flash and the camera lists the mode as
	 * supported, otherwise keeping the current mode; _camera must already be open, as it is when
	 * startCameraPreview calls this.
	 */
	public void setFlashMode(String flashMode) {
		// check to the flash is supported on the phone
		if (getContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			// check to see the flash type is available
			Camera.Parameters parameters = _camera.getParameters();
			List<String> flashModes = parameters.getSupportedFlashModes();
			if (flashModes != null) {
				if (flashModes.contains(flashMode)) {
					parameters.setFlashMode(flashMode);
					_camera.setParameters(parameters);
				}
			}
		}
	}
	
	public void closeCamera() {
		CameraLoggingService.d("CapturePhotoView.closeCamera", "tick");
		Log.d("CapturePhotoView", "Camera closed");
		// Clearing _camera after release makes repeated calls harmless and lets the other methods
		// test for an open camera.
		if (_camera != null) {
			CameraLoggingService.d("CapturePhotoView.closeCamera2", "tick");
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}
	
	public void capturePhoto() {
		CameraLoggingService.d("CapturePhotoView.capturePhoto", "tick");
		if (_camera != null) {
			CameraLoggingService.d("CapturePhotoView.capturePhoto2", "tick");
			// Only the JPEG callback is set, so onPictureTaken receives compressed JPEG bytes; the
			// preview stops once a picture is taken and savePhoto restarts it.
			_camera.takePicture(null, null, this);
		}
	}

	/**
	 * Handles the callback for when a photo has been taken.
	 */
	public void onPictureTaken(byte[] data,	Camera camera) {
		CameraLoggingService.d("CapturePhotoView.onPictureTaken", "tick");
		// The first call saves the full photo and returns its UUID stem, or null on failure; the
		// thumbnail is then saved from the same data under t_ plus that stem, e.g. <uuid>.jpg
		// followed by t_<uuid>.jpg. A failed full save therefore skips the thumbnail.
		String thumbnailFileName = savePhoto(data, camera, null);
		if (thumbnailFileName != null && thumbnailFileName.isEmpty() == false) {
			Log.d("thumbnailFileName", thumbnailFileName);
			Log.d("CapturePhotoView", "Create Thumbnail");
			savePhoto(data, camera, thumbnailFileName);
		}
	}

	/**
	 * A null or empty thumbnailFileName means a full-size save, while a non-empty value selects a
	 * thumbnail named from it; returns the saved file's stem without extension, or null after any
	 * failure.
	 */
	private String savePhoto(byte[] jpegPictureData, Camera camera, String thumbnailFileName) {
		CameraLoggingService.d("CapturePhotoView.savePhoto", "tick");
		byte[] photoData = jpegPictureData;
		try {
			Log.d("CapturePhotoView", "onPictureTaken");
			// read only the image dimensions
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    // inJustDecodeBounds fills outWidth and outHeight without decoding pixels, so the
		    // orientation test below allocates no bitmap.
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeByteArray(jpegPictureData, 0, jpegPictureData.length, options);
		    Bitmap bitmap = null;
			// Landscape data (width greater than height) is scaled and rotated 90 degrees,
			// portrait data only scaled. A full-size 1920 by 1080 JPEG with no configured size is
			// passed 1920, 1080 and 90; thumbnails always use a 160 by 160 target.
			if (options.outWidth > options.outHeight){
				if (thumbnailFileName != null && thumbnailFileName.isEmpty() == false) {
					CameraLoggingService.d("CapturePhotoView.scaleAndRotate2", "tick");
					bitmap = FileHelper.scaleAndRotate(jpegPictureData, 160, 160, 90); 
				} else {
					CameraLoggingService.d("CapturePhotoView.scaleAndRotate1", "tick");
					bitmap = FileHelper.scaleAndRotate(jpegPictureData, getJpegWidth(options.outWidth), getJpegHeight(options.outHeight), 90);
				}
			} else {
				if (thumbnailFileName != null && thumbnailFileName.isEmpty() == false) {
					CameraLoggingService.d("CapturePhotoView.scale2", "tick");
					bitmap = FileHelper.scale(jpegPictureData, 160, 160);
				} else {
					CameraLoggingService.d("CapturePhotoView.scale1", "tick");
					bitmap = FileHelper.scale(jpegPictureData, getJpegWidth(options.outWidth), getJpegHeight(options.outHeight));
				}
			}
			
			// If scaling yields no bitmap, photoData still holds the camera's original JPEG bytes,
			// which are then written unchanged.
			if (bitmap != null) {
				CameraLoggingService.d("CapturePhotoView.savePhoto2", "tick");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, getJpegQuality(), stream); 
				photoData = stream.toByteArray();
				bitmap.recycle();
				stream.close();
			}
		} catch(Exception e) {
			CameraLoggingService.d("CapturePhotoView.savePhoto.EXCEPTION", Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
			// The preview is restarted on failure as well, because taking the picture stopped it.
			if (_camera != null) {
				_camera.startPreview();
			}
			Toast.makeText(getContext(), "Photo could not be saved.", Toast.LENGTH_LONG).show();
			return null;
		}
			
		// Restart camera preview
		if (_camera != null) {
			CameraLoggingService.d("CapturePhotoView.savePhoto4", "tick");
			_camera.startPreview();
		}

		// Determine where to save.
		File mediaDir = FileHelper.getMediaDirWithSubDir();
		// Returning null here also means onPictureTaken does not attempt the thumbnail.
		if (mediaDir.exists() == false && !mediaDir.mkdirs()) {
			CameraLoggingService.d("CapturePhotoView.savePhoto5", "tick");
			Log.d("PhotoCapturedHandler", String.format("Can't create directory to save photo: %s", mediaDir.getAbsolutePath()));
			Toast.makeText(getContext(), "Can't create directory to save photo.", Toast.LENGTH_LONG).show();
			return null;
		} else { 
			CameraLoggingService.d("CapturePhotoView.savePhoto6", "tick");
			// save photo
			String fileNameUuid;
			if (thumbnailFileName != null && thumbnailFileName.isEmpty() == false){
				fileNameUuid = "t_" + thumbnailFileName;
			} else {
				fileNameUuid = UUID.randomUUID().toString();
			}
			String fileName = String.format("%s.jpg", fileNameUuid);
			String filePath = String.format("%s%s%s", mediaDir.getPath(), File.separator, fileName);
			File photoFile = new File(filePath);

			try { 
				CameraLoggingService.d("CapturePhotoView.savePhoto7", "tick");
				FileOutputStream fos = new FileOutputStream(photoFile);
				fos.write(photoData);
				fos.close();
				Toast.makeText(getContext(), "New photo saved", Toast.LENGTH_LONG).show();

				// The full photo is announced before its thumbnail is even written, and the two
				// arrive as separate notifications with Photo and Thumbnail media types.
				if(thumbnailFileName == null) {
					CameraLoggingService.d("CapturePhotoView.savePhoto8-A", "tick");
					onPhotoSaved(filePath, fileName, MediaFile.MediaType.Photo);
				} else {
					CameraLoggingService.d("CapturePhotoView.savePhoto8-B", "tick");
					onPhotoSaved(filePath, fileName, MediaFile.MediaType.Thumbnail);
				}
			}
			catch (Exception e) {
				CameraLoggingService.d("CapturePhotoView.savePhoto9.EXCEPTION", Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
				Log.d("PhotoCapturedHandler", "Photo: " + fileName + " not saved: " + e.getMessage());
				Toast.makeText(getContext(), "Photo could not be saved.", Toast.LENGTH_LONG).show();
				return null;
			}
			
			CameraLoggingService.d("CapturePhotoView.savePhoto10.DONE", "tick");
			// Returns the stem, not the file name; for a thumbnail the stem already carries the t_
			// prefix.
			return fileNameUuid;
		}
	}
	
	private void onPhotoSaved(String photoFilePath, String photoFileName, MediaFile.MediaType mediaType) {
		CameraLoggingService.d("CapturePhotoView.onPhotoSaved", "tick");
		for (PhotoSavedListener photoListener : _photoListeners) {
			photoListener.onPhotoSaved(photoFilePath, photoFileName, mediaType);
		}
	}

	/**
	 * The logic for setting up the photo taker.
	 */
	private void setup() {
		CameraLoggingService.d("CapturePhotoView.setup", "tick");
		Log.d("CapturePhotoView", "setup");
		if (getHolder() != null) {
			getHolder().addCallback(this);
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/**
	 * Configures and starts the camera preview.
	 */
	private void startCameraPreview() {
		CameraLoggingService.d("CapturePhotoView.startCameraPreview", "tick");
		if (_camera != null && getHolder() != null) {
			CameraLoggingService.d("CapturePhotoView.startCameraPreview2", "tick");
			try {
				_camera.setPreviewDisplay(getHolder());
				// The preview size read from the camera is set back unchanged, so the preview
				// keeps the camera's current size rather than the surface size. Rotation 90
				// applies to captured pictures, and ApplicationSettings is loaded on demand so its
				// flash mode can be applied.
				if (_width > 0 && _height > 0) {
					CameraLoggingService.d("CapturePhotoView.startCameraPreview3", "tick");
					Camera.Parameters parameters = _camera.getParameters();
					_width = parameters.getPreviewSize().width;
					_height = parameters.getPreviewSize().height;
					parameters.setPreviewSize(_width, _height);
					parameters.setRotation(90);
					_camera.setParameters(parameters);
					
					if (ApplicationSettings.getApplicationSettings() == null) 
					{
						ApplicationSettings.load(getContext());
					}
					
					setFlashMode(ApplicationSettings.getApplicationSettings().getFlashMode());
					
					// The preview is stopped, given a 90-degree display orientation and restarted;
					// this method starts the preview only on this path, so only once the surface
					// size is known.
					_camera.stopPreview();
					_camera.setDisplayOrientation(90);
					_camera.startPreview();
				}
				
			} catch (Exception e) {
				CameraLoggingService.d("CapturePhotoView.startCameraPreview.EXCEPTION", Arrays.toString(e.getStackTrace()));
				Toast.makeText(getContext(), "Camera preview currently unavailable.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Finds and returns the camera id facing away from the user.
	 * 
	 * @return The camera id facing away from the user.
	 */
	private int findBackFacingCamera() {
		CameraLoggingService.d("CapturePhotoView.findBackFacingCamera", "tick");
		// Returns the first back-facing camera index, or -1 when none exists, including on a
		// device that reports zero cameras.
		int cameraId = -1;
		// Search for the back facing camera
		// get the number of cameras
		int numberOfCameras = Camera.getNumberOfCameras();
		// for every camera check
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				Log.d("MyCameraActivity", "Camera found");
				break;
			}
		}

		return cameraId;
	}
	
	private int getJpegWidth(int width){
		CameraLoggingService.d("CapturePhotoView.getJpegWidth", "tick");
		int photoWidth = 0;
		
		if (User.getCurrentUser() != null && User.getCurrentUser().getApplicationConfiguration() != null){
			photoWidth = User.getCurrentUser().getApplicationConfiguration().getPhotoWidthInPixels();
		}
		
		// A positive configured width replaces the decoded one: configured 1024 gives 1024, while
		// 0, a negative value or a missing user or configuration keeps the decoded width, e.g.
		// 1920.
		if (photoWidth > 0){
			width = photoWidth;
		}
		return width;
	}
	
	private int getJpegHeight(int height){
		CameraLoggingService.d("CapturePhotoView.getJpegHeight", "tick");
		int photoHeight = 0;
		if (User.getCurrentUser() != null && User.getCurrentUser().getApplicationConfiguration() != null){
			photoHeight = User.getCurrentUser().getApplicationConfiguration().getPhotoHeightInPixels();
		}
		
		// Same rule as the width: only a positive configured height replaces the decoded height.
		if (photoHeight > 0){
			height = photoHeight;
		}
		return height;
	}
	
	private int getJpegQuality(){
		CameraLoggingService.d("CapturePhotoView.getJpegQuality", "tick");
		int quality = 80;
		int photoQuality = 0;
		if (User.getCurrentUser() != null && User.getCurrentUser().getApplicationConfiguration() != null){
			photoQuality = User.getCurrentUser().getApplicationConfiguration().getPhotoQuality();
		}
		
		// Only a configured quality from 1 to 100 is used; any other value, such as 0 or 150,
		// falls back to 80.
		if (photoQuality > 0 && photoQuality <= 100){
			quality = photoQuality;
		}
		return quality;
	}

	/**
	 * Toggle's the camera's flash mode and returns the status of the flashlight.
	 * 
	 * @return True if the light should be turned on, otherwise false.
	 */
	public boolean toggleFlashlight() {
		CameraLoggingService.d("CapturePhotoView.toggleFlashlight", "tick");
		if (_camera == null) {
			return false;
		}
		Camera.Parameters p = _camera.getParameters();
		boolean isFlashlightOn = false;
		// A null flash mode means the camera exposes no flash control, so nothing is changed and
		// false is returned.
		if (p.getFlashMode() == null) {
			return false;
		}

		// Any mode other than torch, such as auto or on, switches to torch and reports true; torch
		// switches to off and reports false.
		if (p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		} else {
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			isFlashlightOn = true;
		}

		_camera.setParameters(p);
		return isFlashlightOn;
	}
	
	public void autoFocus() {
		try {
			if (_camera != null) {
				// Focus is started without a callback, so its completion is not observed;
				// exceptions are printed and ignored.
				_camera.autoFocus(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
