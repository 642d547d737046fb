package app.camera;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.filter.Filter;

/**
 * Defines that some object can receive and hold a render target.
 */
public interface RenderTargetHolder {

    /**
     * Sets render target that is used to display current camera preview.
     *
     * @param target render target that receives camera preview.
     */
    void setTarget(@NonNull Filter target);

    /**
     * Returns render target that is used to display current camera preview. The return value will not be {@code null}
     * after the call of {@link #setTarget(Filter)}.
     */
    @NonNull
    Filter getTarget();
}
