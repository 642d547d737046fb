/*
 * Maps a list of sizes to another list of sizes.
 */
package app.aspectratio;

import androidx.annotation.NonNull;

import java.util.List;

public interface SizeFilter {
    @NonNull
    List<Size> filter(@NonNull List<Size> sizes);
}
