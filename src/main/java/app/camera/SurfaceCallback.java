/*
 * Relays surface destruction from the SurfaceHolder to its CameraGlView and frees that view's
 * SurfaceTexture and GlTextureDrawer on the GL thread, while creation and size changes are left to
 * the renderer's own callbacks.
 */
package app.camera;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

final class SurfaceCallback implements SurfaceHolder.Callback {

    final CameraGlView owner;
    final GLSurfaceView view;
    final CameraGlView.FrameRenderer renderer;

    SurfaceCallback(CameraGlView owner, GLSurfaceView view, CameraGlView.FrameRenderer renderer) {
        this.owner = owner;
        this.view = view;
        this.renderer = renderer;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.owner.onSurfaceDestroyed();
        // release GL resources on the GL thread
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Clearing the listener first stops frame callbacks from requesting renders, and
                // nulling the field makes onDrawFrame return early.
                if (owner.surfaceTexture != null) {
                    owner.surfaceTexture.setOnFrameAvailableListener(null);
                    owner.surfaceTexture.release();
                    owner.surfaceTexture = null;
                }
                if (owner.filterChain != null) {
                    owner.filterChain.release();
                    owner.filterChain = null;
                }
            }
        });
        // Set at once rather than queued, so the next onSurfaceChanged dispatches the surface as
        // available again.
        owner.surfaceReady = false;
    }
}
