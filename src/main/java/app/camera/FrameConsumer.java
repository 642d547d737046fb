package app.camera;

import android.graphics.SurfaceTexture;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.filter.Filter;

/**
 * Listener for {@link FrameListener}.
 */
public interface FrameConsumer {
    /**
     * Called from the GL thread each time a new frame has been drawn.
     *
     * @param surfaceTexture that receives camera frames.
     * @param rotation the rotation applied to the current frame.
     * @param scaleX   the horizontal scale factor of the current texture.
     * @param scaleY   the vertical scale factor of the current texture.
     */
    void onFrame(@NonNull SurfaceTexture surfaceTexture, int rotation, float scaleX, float scaleY);

    /**
     * Called when the texture is ready and exposes a texture ID which can be used in the current GL context.
     * 
     * @param textureId the texture ID the client can use to identify the texture.
     */
    void onTextureReady(int textureId);

    /**
     * Called when the supplied target has been set and is ready to be used.
     *
     * @param target the current render target in use.
     */
    void onTargetChanged(@NonNull Filter target);
}
