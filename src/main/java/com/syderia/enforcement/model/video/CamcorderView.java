/*
 * A SurfaceView that shows a live camera preview and records video from it into a new file in the
 * media directory. The constructor opens the camera and registers the view as its own surface
 * callback, so surfaceCreated and surfaceChanged start the preview on the shared camera. A caller
 * runs prepareMediaRecorder, which reopens the camera and builds the recorder, then
 * startRecording, then stopRecording, which releases the recorder, relocks the camera and restarts
 * the preview. Registered VideoSavedListeners hear when a saved file is ready and when the
 * configured maximum duration is reached.
 */
package com.syderia.enforcement.model.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.FileHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CamcorderView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Null until prepareMediaRecorder succeeds, and set back to null when it fails or when
     * releaseMediaRecorder runs.
     */
    MediaRecorder _recorder;
    SurfaceHolder _holder;
    /**
     * The one camera shared by preview and recorder. prepareMediaRecorder and startPreview reopen
     * it, and surfaceDestroyed and releaseCamera release it and set it to null.
     */
    Camera _camera;
    /**
     * Set again by each prepareMediaRecorder call, and passed to listeners when
     * stopRecording(true) runs.
     */
    private String _filePathAndName;
    private String _fileName;
    /**
     * Each listener is notified in the order it was added.
     */
    private List<VideoSavedListener> _listeners = new ArrayList<VideoSavedListener>();
    Context _context;
    
    /**
     * Opens the camera right away. On failure it only shows a toast and still registers the
     * surface callback, so the preview callbacks may later run with a null camera.
     */
    public CamcorderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        _context = context;
        _camera = this.getCameraInstance();
        
        if(_camera == null)
        {
            Toast.makeText(context, "Fail to get Camera", Toast.LENGTH_LONG).show();
        }
        
        _holder = getHolder();
        _holder.addCallback(this);
        _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    /**
     * Camera.open() returns the first back-facing camera, or null when there is none. Any
     * exception from it is printed and also gives null.
     */
    private Camera getCameraInstance()
    {
        Camera camera = null;
        
        try
        {
            camera = Camera.open();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return camera;
    }
    
    /**
     * Builds a fresh recorder on a newly opened camera. The MediaRecorder setters must be called
     * in this order (camera, sources, output format, then encoders and output file) or the
     * recorder throws IllegalStateException. Returns false when the camera cannot be opened or
     * prepare fails.
     */
    public boolean prepareMediaRecorder()
    {
        // A camera this view already holds must be released before Camera.open can succeed again.
        releaseCamera();
        
        _camera = this.getCameraInstance();
        if(_camera == null)
        {
            _recorder = null;
            return false;
        }
        // Turns the preview 90 degrees so it shows upright in portrait.
        _camera.setDisplayOrientation(90);
        _recorder = new MediaRecorder();
        // The camera has to be unlocked before setCamera so the recorder can take it over.
        // releaseMediaRecorder and stopRecording lock it again.
        _camera.unlock();
        _recorder.setCamera(_camera);
        // Stores a 90 degree rotation in the output, so the file plays back in the same
        // orientation as the preview.
        _recorder.setOrientationHint(90);
        
        // Step 2: Set sources
        
        _recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        
        _recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        
        // Step 3: Set output format and encoding
        _recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        
        // getMethods lists every public method, inherited ones included. Each method with a
        // matching name is called with one int: 12200 bps audio, 3000000 bps video, 8000 Hz
        // sampling. An exception from any one call is printed, and the loop moves on.
        Method[] methods = _recorder.getClass().getMethods();
        
        // Bit and sampling rates are set by reflection, where the methods exist
        for(Method method : methods)
        {
            try
            {
                if(method.getName().equals("setAudioEncodingBitRate"))
                {
                    method.invoke(_recorder, 12200);
                }
                else if(method.getName().equals("setVideoEncodingBitRate"))
                {
                    method.invoke(_recorder, 3000000);
                }
                else if(method.getName().equals("setAudioSamplingRate"))
                {
                    method.invoke(_recorder, 8000);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        
        // The screen sides are swapped because the camera image is rotated 90 degrees, and each
        // side is capped. For example, a 1080x1920 screen gives 320x240, and a 200x300 screen
        // gives 300x200.
        int width = screenHeight > 320 ? 320 : screenHeight;
        int height = screenWidth > 240 ? 240 : screenWidth;
        
        _recorder.setVideoSize(width, height);
        
        // Only passes the max-duration event on to every listener. Stopping the recorder and
        // saving the file are left to the listener.
        _recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
        {
            
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra)
            {
                if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                {
                    Log.d("Max length reached", "tick");
                    
                    for(VideoSavedListener listener : _listeners)
                    {
                        listener.onMaxDurationReached();
                    }
                }
                
            }
        });
        
        // A limit is set only for a positive number of minutes, converted to milliseconds. For
        // example, 5 minutes gives 5 * 1000 * 60 = 300000 ms. Zero or a negative value leaves
        // recording unlimited.
        if(User.getCurrentUser().getApplicationConfiguration().getMaxVideoDurationInMinutes() > 0)
        {
            _recorder.setMaxDuration(User.getCurrentUser().getApplicationConfiguration().getMaxVideoDurationInMinutes() * 1000 * 60);
        }
        
        // The encoders come after setOutputFormat, as MediaRecorder requires.
        _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        _recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
        
        File dir = FileHelper.getMediaDirWithSubDir();
        
        // If the directory cannot be created, the code only logs and shows a toast, then goes on.
        // Whether prepare() succeeds decides the outcome.
        if(!dir.exists())
        {
            if(!dir.mkdirs())
            {
                Log.d("VideoCapturedHandler", String.format("Can't create directory to save video: %s", dir.getAbsolutePath()));
                Toast.makeText(getContext(), "Can't create directory to save video.", Toast.LENGTH_LONG).show();
            }
        }
        
        // A random UUID makes the name unique on each call. For a directory /m, the path becomes
        // /m/<uuid>.avi.
        _fileName = String.format("%s.avi", UUID.randomUUID().toString());
        _filePathAndName = String.format("%s%s%s", dir.getPath(), File.separator, _fileName);
        _recorder.setOutputFile(_filePathAndName);
        
        // The preview surface must be set before prepare().
        _recorder.setPreviewDisplay(_holder.getSurface());
        
        try
        {
            _recorder.prepare();
        }
        catch(Exception e)
        {
            
            // On failure the recorder is released and nulled first. stopRecording(false) then
            // skips its recorder block, shows the not-saved toast, relocks the camera and restarts
            // the preview.
            _recorder.release();
            _recorder = null;
            stopRecording(false);
            
            return false;
        }
        
        return true;
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Nothing is done until the holder has a surface.
        if(_holder.getSurface() == null)
        {
            return;
        }
        
        try
        {
            // The preview has to be stopped before its display is set again. An exception here,
            // such as when no preview is running, is only printed.
            _camera.stopPreview();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        try
        {
            _camera.setDisplayOrientation(90);
            _camera.setPreviewDisplay(_holder);
            _camera.startPreview();
        }
        catch(Exception ae)
        {
            ae.printStackTrace();
        }
        
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            // Starts the preview as soon as the surface exists, on the camera opened in the
            // constructor or by startPreview.
            _camera.setPreviewDisplay(holder);
            _camera.startPreview();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if(_camera != null)
        {
            // The preview callback is cleared before release, so no frame is delivered to a
            // released camera. Nulling the camera makes a repeated call do nothing.
            _camera.stopPreview();
            
            _camera.setPreviewCallback(null);
            _camera.release();
            _camera = null;
        }
    }
    
    /**
     * Releases the camera without stopping the preview. prepareMediaRecorder calls it before it
     * reopens the camera.
     */
    public void releaseCamera()
    {
        if(_camera != null)
        {
            _camera.release();
            _camera = null;
        }
    }
    
    public void releaseMediaRecorder()
    {
        if(_recorder != null)
        {
            _recorder.release();
            _recorder = null;
            // Locking hands the camera back to this process once the recorder no longer owns it.
            _camera.lock();
        }
    }
    
    /**
     * Call only after prepareMediaRecorder has returned true, because it sets _recorder.
     */
    public void startRecording()
    {
        _recorder.start();
    }
    
    public void stopRecording(boolean saved)
    {
        if(_recorder != null)
        {
            // The recorder is stopped, reset and released in that order. The _recorder reference
            // itself is left in place.
            _recorder.stop();
            _recorder.reset();
            _recorder.release();
        }
        
        // Only a saved result notifies the listeners, with the path and name chosen by the last
        // prepareMediaRecorder.
        if(saved)
        {
            Toast.makeText(getContext(), "New video saved", Toast.LENGTH_LONG).show();
            
            onVideoSaved(_filePathAndName, _fileName);
        }
        else
        {
            Log.d("VideoCapturedHandler", "Video: " + _fileName + " not saved.");
            Toast.makeText(getContext(), "Video could not be saved.", Toast.LENGTH_LONG).show();
        }
        
        // The camera was unlocked for the recorder, so it is locked again before its preview
        // restarts.
        _camera.lock();
        _camera.startPreview();
    }
    
    /**
     * Always drops any current camera and opens a new one. Any failure, such as a null camera, is
     * printed and leaves the preview stopped.
     */
    public void startPreview()
    {
        if(_camera != null)
        {
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
        
        try
        {
            // Rebuilds the holder with the same callback and type as the constructor, only if it
            // is null.
            if(_holder == null)
            {
                _holder = getHolder();
                _holder.addCallback(this);
                _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            
            _camera = this.getCameraInstance();
            _camera.setDisplayOrientation(90);
            _camera.setPreviewDisplay(_holder);
            _camera.startPreview();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Skips a listener already in the list, compared with equals, so no listener is notified twice
     * for one event.
     */
    public void addVideoSavedListener(VideoSavedListener listener)
    {
        if(!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }
    
    private void onVideoSaved(String filePathAndName, String fileName)
    {
        for(VideoSavedListener listener : _listeners)
        {
            listener.onVideoSaved(filePathAndName, fileName);
        }
    }
    
    /**
     * A null callback starts focusing but reports no result. Any exception is only printed.
     */
    public void autoFocus()
    {
        try {
            if (_camera != null)
            {
                _camera.autoFocus(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
