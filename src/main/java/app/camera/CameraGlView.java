package app.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.otaliastudios.cameraview.filter.Filter;
import com.otaliastudios.cameraview.filter.NoFilter;
import com.otaliastudios.cameraview.internal.GlTextureDrawer;
import com.otaliastudios.cameraview.preview.CameraPreview;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.synera.cards.client.R;

import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera preview drawn through a {@link GLSurfaceView}, to which {@link FrameConsumer}s can be attached.
 */
public final class CameraGlView extends CameraPreview<GLSurfaceView, SurfaceTexture> implements RenderTargetHolder, FrameListener {

    private ViewGroup container;

    /**
     * Set by setTarget, or replaced with a NoFilter in onSurfaceCreated if still null.
     */
    private Filter renderTarget;
    boolean surfaceReady;

    SurfaceTexture surfaceTexture;
    GlTextureDrawer filterChain;

    /**
     * The GL thread iterates this set while removeListener may run on another thread. Iterators
     * see a snapshot, and adding a consumer twice has no effect.
     */
    private final CopyOnWriteArraySet<FrameConsumer> frameListeners =
            new CopyOnWriteArraySet<FrameConsumer>();

    @VisibleForTesting
    float scaleX = 1;
    @VisibleForTesting
    float scaleY = 1;

    public CameraGlView(@NonNull Context context, @NonNull ViewGroup parent) {
        super(context, parent);
    }

    @Override
    public void setTarget(@NonNull final Filter target) {
        renderTarget = target;
        if (hasSurface()) renderTarget.setSize(mOutputSurfaceWidth, mOutputSurfaceHeight);
        ((GLSurfaceView) getView()).queueEvent(new Runnable() {
            @Override
            public void run() {
                if (filterChain != null) filterChain.setFilter(target);
                for (FrameConsumer listener : frameListeners) listener.onTargetChanged(target);
            }
        });
    }

    @NonNull
    @Override
    public Filter getTarget() {
        return renderTarget;
    }

    @Override
    public void addListener(@NonNull final FrameConsumer frameConsumer) {
        ((GLSurfaceView) getView()).queueEvent(new Runnable() {
            @Override
            public void run() {
                // Added on the GL thread, so the consumer gets its setup calls before its first
                // onFrame. With no filter chain yet, onTextureReady comes later from
                // onSurfaceCreated.
                frameListeners.add(frameConsumer);
                if (filterChain != null) frameConsumer.onTextureReady(filterChain.getTexture().getId());
                frameConsumer.onTargetChanged(renderTarget);
            }
        });
    }

    @Override
    public void removeListener(@NonNull FrameConsumer frameConsumer) {
        // Not queued. A draw already iterating its snapshot may still call this consumer once
        // more.
        frameListeners.remove(frameConsumer);
    }

    // recomputes the crop scale from the preview and view sizes
    @Override
    protected void crop(@Nullable CropCallback callback) {
        // Runs only when all four sizes are positive. Example: previewAr.toFloat() 2.0 and
        // viewAr.toFloat() 1.6 give scaleY 1.25, so 0.8 is stored and scaleX stays 1.
        if (mInputStreamWidth > 0 && mInputStreamHeight > 0 && mOutputSurfaceWidth > 0 && mOutputSurfaceHeight > 0) {
            AspectRatio previewAr = AspectRatio.of(mOutputSurfaceWidth, mOutputSurfaceHeight);
            AspectRatio viewAr = AspectRatio.of(mInputStreamWidth, mInputStreamHeight);
            float scaleX = 1;
            float scaleY = 1;
            if (previewAr.toFloat() >= viewAr.toFloat()) {
                scaleY = previewAr.toFloat() / viewAr.toFloat();
            } else {
                scaleX = viewAr.toFloat() / previewAr.toFloat();
            }
            // Scale factors up to 1.02 leave mCropping false, so onDrawFrame skips the crop.
            mCropping = scaleX > 1.02f || scaleY > 1.02f;
            // Stored as reciprocals, at most 1, so the texture matrix samples only a central part
            // of the frame.
            this.scaleX = 1 / scaleX;
            this.scaleY = 1 / scaleY;
            ((GLSurfaceView) getView()).requestRender();
        }
        if (callback != null) callback.onCrop();
    }

    // the surface the camera renders into
    @NonNull
    @Override
    public SurfaceTexture getOutput() {
        return surfaceTexture;
    }

    @NonNull
    @Override
    public Class<SurfaceTexture> getOutputClass() {
        return SurfaceTexture.class;
    }

    @NonNull
    @Override
    public View getRootView() {
        return container;
    }

    // inflates the GL layout and attaches it to the parent
    @NonNull
    @Override
    protected GLSurfaceView onCreateView(@NonNull Context context, @NonNull ViewGroup parent) {
        ViewGroup container = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.cameraview_gl_view, parent, false);
        GLSurfaceView view = container.findViewById(R.id.gl_surface_view);
        FrameRenderer renderer = new FrameRenderer();
        // Requests an OpenGL ES 2.0 context.
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        // Frames are drawn only on requestRender, called from onFrameAvailable and from e().
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        view.getHolder().addCallback(new app.camera.SurfaceCallback(this, view, renderer));
        // Index 0 places the GL view beneath the parent's other children.
        parent.addView(container, 0);
        this.container = container;
        // Returns the GLSurfaceView, while getRootView() returns the inflated container.
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Consumers are dropped after super.onDestroy() runs.
        frameListeners.clear();
    }

    /**
     * For SurfaceCallback, which is not a subclass and so cannot call the protected dispatch.
     */
    void onSurfaceDestroyed() {
        dispatchOnSurfaceDestroyed();
    }

    @Override
    public void onPause() {
        ((GLSurfaceView) getView()).onPause();
    }

    @Override
    public void onResume() {
        ((GLSurfaceView) getView()).onResume();
    }

    public final class FrameRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (renderTarget == null) {
                // no target was set yet, fall back to a default one
                renderTarget = new NoFilter();
            }
            filterChain = new GlTextureDrawer();
            filterChain.setFilter(renderTarget);
            // The SurfaceTexture is bound to the filter chain's texture. This callback runs on the
            // GL thread with the context current.
            final int textureId = filterChain.getTexture().getId();
            surfaceTexture = new SurfaceTexture(textureId);
            ((GLSurfaceView) getView()).queueEvent(new Runnable() {
                @Override
                public void run() {
                    for (FrameConsumer listener : frameListeners) {
                        listener.onTextureReady(textureId);
                    }
                }
            });
            // Each camera frame asks for one render, since the view draws only on demand.
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture texture) {
                    ((GLSurfaceView) getView()).requestRender();
                }
            });
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
            renderTarget.setSize(width, height);
            // The first size after creation is dispatched as available. Later sizes are dispatched
            // as changed only when they differ from the current surface size, so a repeated size is
            // ignored.
            if (!surfaceReady) {
                dispatchOnSurfaceAvailable(width, height);
                surfaceReady = true;
            } else if (width != mOutputSurfaceWidth || height != mOutputSurfaceHeight) {
                dispatchOnSurfaceSizeChanged(width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // surfaceTexture is null after surfaceDestroyed has run its cleanup.
            if (surfaceTexture == null) return;
            if (mInputStreamWidth > 0 && mInputStreamHeight > 0) {
                // The filter chain's matrix array is overwritten in place, then rotation and crop
                // are applied to it.
                float[] matrix = filterChain.getTextureTransform();
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(matrix);
                // Rotates about the texture centre (0.5, 0.5): move it to the origin, rotate, then
                // move back. Changing the order shifts the image.
                if (mDrawRotation != 0) {
                    Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0);
                    Matrix.rotateM(matrix, 0, mDrawRotation, 0, 0, 1);
                    Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0);
                }
                if (mCropping) {
                    // Centres the crop. Example: scale 0.8 shifts by (1 - 0.8) / 2 = 0.1, so
                    // coordinates 0.1 to 0.9 are sampled.
                    Matrix.translateM(matrix, 0, (1 - scaleX) / 2, (1 - scaleY) / 2, 0);
                    Matrix.scaleM(matrix, 0, scaleX, scaleY, 1);
                }
                // getTimestamp is in nanoseconds. Dividing by 1000 passes microseconds.
                filterChain.draw(surfaceTexture.getTimestamp() / 1000);
                // Consumers get the stored scale factors even when mCropping is false and no crop was
                // applied.
                for (FrameConsumer listener : frameListeners) {
                    listener.onFrame(surfaceTexture, mDrawRotation, scaleX, scaleY);
                }
            }
        }
    }
}
