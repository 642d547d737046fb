package app.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.synera.cards.client.R;

import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera preview drawn through a {@link GLSurfaceView}, to which {@link FrameConsumer}s can be attached.
 */
public final class CameraGlView extends s7.a_2 implements RenderTargetHolder, FrameListener {

    private ViewGroup container;

    /**
     * Set by setTarget, or replaced with an l7.d in onSurfaceCreated if still null.
     */
    private l7.b renderTarget;
    boolean surfaceReady;

    SurfaceTexture surfaceTexture;
    o7.d filterChain;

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
    public void setTarget(@NonNull final l7.b target) {
        renderTarget = target;
        if (n()) renderTarget.k(d_4, e);
        ((GLSurfaceView) m()).queueEvent(new Runnable() {
            @Override
            public void run() {
                if (filterChain != null) filterChain.e(target);
                for (FrameConsumer listener : frameListeners) listener.onTargetChanged(target);
            }
        });
    }

    @NonNull
    @Override
    public l7.b getTarget() {
        return renderTarget;
    }

    @Override
    public void addListener(@NonNull final FrameConsumer frameConsumer) {
        ((GLSurfaceView) m()).queueEvent(new Runnable() {
            @Override
            public void run() {
                // Added on the GL thread, so the consumer gets its setup calls before its first
                // onFrame. With no filter chain yet, onTextureReady comes later from
                // onSurfaceCreated.
                frameListeners.add(frameConsumer);
                if (filterChain != null) frameConsumer.onTextureReady(filterChain.b().d());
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
    protected void e() {
        // Runs only when all four sizes are positive. Example: previewAr.m() 2.0 and viewAr.m()
        // 1.6 give scaleY 1.25, so 0.8 is stored and scaleX stays 1.
        if (f > 0 && g > 0 && d_4 > 0 && e > 0) {
            t7.a_2 previewAr = t7.a_2.i(d_4, e);
            t7.a_2 viewAr = t7.a_2.i(f, g);
            float scaleX = 1;
            float scaleY = 1;
            if (previewAr.m() >= viewAr.m()) {
                scaleY = previewAr.m() / viewAr.m();
            } else {
                scaleX = viewAr.m() / previewAr.m();
            }
            // Scale factors up to 1.02 leave c_3 false, so onDrawFrame skips the crop.
            c_3 = scaleX > 1.02f || scaleY > 1.02f;
            // Stored as reciprocals, at most 1, so the texture matrix samples only a central part
            // of the frame.
            this.scaleX = 1 / scaleX;
            this.scaleY = 1 / scaleY;
            ((GLSurfaceView) m()).requestRender();
        }
    }

    // the surface the camera renders into
    @NonNull
    @Override
    public Object i() {
        return surfaceTexture;
    }

    @NonNull
    @Override
    public Class<SurfaceTexture> j() {
        return SurfaceTexture.class;
    }

    @NonNull
    @Override
    public View k() {
        return container;
    }

    // inflates the GL layout and attaches it to the parent
    @NonNull
    @Override
    protected View p(@NonNull Context context, @NonNull ViewGroup parent) {
        ViewGroup container = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.cameraview_gl_view, parent, false);
        GLSurfaceView view = container.findViewById(R.id.gl_surface_view);
        FrameRenderer renderer = new FrameRenderer();
        // Requests an OpenGL ES 2.0 context.
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        // Frames are drawn only on requestRender, called from onFrameAvailable and from e().
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        view.getHolder().addCallback(new SurfaceCallback(this, view, renderer));
        // Index 0 places the GL view beneath the parent's other children.
        parent.addView(container, 0);
        this.container = container;
        // Returns the GLSurfaceView, while k() returns the inflated container.
        return view;
    }

    @Override
    public void q() {
        super.q();
        // Consumers are dropped after super.q() runs.
        frameListeners.clear();
    }

    @Override
    public void r() {
        ((GLSurfaceView) m()).onPause();
    }

    @Override
    public void s() {
        ((GLSurfaceView) m()).onResume();
    }

    public final class FrameRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (renderTarget == null) {
                // no target was set yet, fall back to a default one
                renderTarget = new l7.d();
            }
            filterChain = new o7.d();
            filterChain.e(renderTarget);
            // The SurfaceTexture is bound to the filter chain's texture. This callback runs on the
            // GL thread with the context current.
            final int textureId = filterChain.b().d();
            surfaceTexture = new SurfaceTexture(textureId);
            ((GLSurfaceView) m()).queueEvent(new Runnable() {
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
                    ((GLSurfaceView) m()).requestRender();
                }
            });
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
            renderTarget.k(width, height);
            // The first size after creation goes to f(). Later sizes go to h() only when they
            // differ from d_4 and e, so a repeated size is ignored.
            if (!surfaceReady) {
                f(width, height);
                surfaceReady = true;
            } else if (width != d_4 || height != e) {
                h(width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // surfaceTexture is null after surfaceDestroyed has run its cleanup.
            if (surfaceTexture == null) return;
            if (f > 0 && g > 0) {
                // The filter chain's matrix array is overwritten in place, then rotation and crop
                // are applied to it.
                float[] matrix = filterChain.c();
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(matrix);
                // Rotates about the texture centre (0.5, 0.5): move it to the origin, rotate, then
                // move back. Changing the order shifts the image.
                if (h != 0) {
                    Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0);
                    Matrix.rotateM(matrix, 0, h, 0, 0, 1);
                    Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0);
                }
                if (c_3) {
                    // Centres the crop. Example: scale 0.8 shifts by (1 - 0.8) / 2 = 0.1, so
                    // coordinates 0.1 to 0.9 are sampled.
                    Matrix.translateM(matrix, 0, (1 - scaleX) / 2, (1 - scaleY) / 2, 0);
                    Matrix.scaleM(matrix, 0, scaleX, scaleY, 1);
                }
                // getTimestamp is in nanoseconds. Dividing by 1000 passes microseconds.
                filterChain.a(surfaceTexture.getTimestamp() / 1000);
                // Consumers get the stored scale factors even when c_3 is false and no crop was
                // applied.
                for (FrameConsumer listener : frameListeners) {
                    listener.onFrame(surfaceTexture, h, scaleX, scaleY);
                }
            }
        }
    }
}
