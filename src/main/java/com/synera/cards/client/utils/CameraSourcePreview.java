/*
 * ViewGroup that shows a Mobile Vision CameraSource preview in a SurfaceView child that fills the
 * whole view. Starting is deferred: start only records a request. The camera starts when a request
 * is pending and the surface exists, a check that start, surfaceCreated and onLayout each repeat.
 * Callers must hold the CAMERA permission and call stop and release themselves.
 */
package com.synera.cards.client.utils;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.RequiresPermission;

import java.io.IOException;

import com.google.android.gms.vision.CameraSource;

public class CameraSourcePreview extends ViewGroup {
    private final static String TAG = "CameraSourcePreview";
    /**
     * Set by start when the source is non-null and cleared once the camera starts, so each request
     * starts the camera at most once.
     */
    private boolean startRequested;
    /**
     * True only between the surfaceCreated and surfaceDestroyed callbacks of the SurfaceView's
     * holder.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private SurfaceView surfaceView;
    private Context context;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        startRequested = false;
        surfaceAvailable = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new CameraSourcePreview.PreviewSurfaceCallback());
        this.addView(surfaceView);
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    private void startIfReady() throws IOException {
        // Whichever of start, surfaceCreated or onLayout finds both flags true is the one that
        // actually starts the camera.
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
        }
    }

    public void release() {
        if (cameraSource != null) {
            try {
                cameraSource.release();
                // The field is nulled after release so later stop or start calls skip the released
                // source. If release throws, the old reference is kept.
                cameraSource = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void start(CameraSource cameraSource) throws IOException {
        // Passing null stops the current source and then stores null, so no start is requested.
        if (cameraSource == null) {
            stop();
        }

        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (cameraSource != null) {
            cameraSource.getPreviewSize();
        }

        int newConfig = context.getResources().getConfiguration().orientation;
        if (newConfig != Configuration.ORIENTATION_LANDSCAPE && newConfig != Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "isPortraitMode returning false by default");
        }
        // Every child, here only the SurfaceView, is stretched to this view's full size with no
        // aspect-ratio adjustment. For example, bounds from 0,0 to 1080,1920 give a 1080x1920
        // preview surface.
        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;

        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, layoutWidth, layoutHeight);
        }

        try {
            startIfReady();
        } catch (SecurityException se) {
            Log.e(TAG, "Do not have permission to start the camera", se);
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }

    }

    private class PreviewSurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (SecurityException se) {
                Log.e(TAG, "Do not have permission to start the camera", se);
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        }
    }
}
