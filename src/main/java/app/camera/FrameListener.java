package app.camera;

import androidx.annotation.NonNull;

public interface FrameListener {

    /**
     * Adds a subscriber that will be notified when a new frame is available.
     *
     * @param listener to be called back on every frame.
     */
    void addListener(@NonNull FrameConsumer listener);

    /**
     * Stops further callbacks to the given consumer.
     */
    void removeListener(@NonNull FrameConsumer listener);
}
