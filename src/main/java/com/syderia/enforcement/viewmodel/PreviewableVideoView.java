/*
 * Video view that reports playback starts and pauses to an optional listener after the base
 * VideoView has handled each call. The three constructors cover creation from code and from layout
 * inflation.
 */
package com.syderia.enforcement.viewmodel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class PreviewableVideoView extends VideoView {
    private PreviewableVideoViewListener _listener;

    public PreviewableVideoView(Context context) {

        super(context);
    }

    public PreviewableVideoView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public PreviewableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    public void setPreviewableVideoViewListener(PreviewableVideoViewListener listener) {

        _listener = listener;
    }

    @Override
    public void pause() {

        // The base call runs first, so the listener is told only after playback has been paused.
        super.pause();

        if (_listener != null) {

            _listener.onPause();
        }
    }

    @Override
    public void start() {

        super.start();

        if (_listener != null) {

            _listener.onPlay();
        }
    }
}
