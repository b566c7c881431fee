/*
 * Extends the platform video view so that a confirmed single tap reaches one listener and a layout
 * that changed the view's bounds reaches another. Every touch goes to a gesture detector instead
 * of the video view's own touch handling. Either listener may be left unset.
 */
package com.bravano.vvportal.viewer.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * A video view that reports single taps and changes of its size or place.
 */
public class FullScreenVideoView extends VideoView {

    public interface FSVVGestureListener {
        void onSingleTap();
    }

    public interface OnVideoSizeChangeListener {
        void onVideoSizeChange();
    }

    private FSVVGestureListener gestureListener;
    private OnVideoSizeChangeListener sizeChangeListener;
    private final GestureDetector detector;

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming to the detector;
                // without it no tap could be confirmed.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onSingleTap();
                }
                return true;
            }
        });
    }

    public void setFSVVGestureListener(FSVVGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnVideoSizeChangeListener(OnVideoSizeChangeListener listener) {
        sizeChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // changed is true only when the bounds differ from the last layout, so a plain relayout
        // does not notify.
        if (changed && sizeChangeListener != null) {
            sizeChangeListener.onVideoSizeChange();
        }
    }
}
