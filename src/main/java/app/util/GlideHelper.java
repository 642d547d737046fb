/*
 * Returns Glide's request manager for a context, cast to the app's AppRequestManager subclass.
 */
package app.util;

import android.content.Context;

import androidx.annotation.NonNull;

public final class GlideHelper {

    @NonNull
    public static AppRequestManager with(@NonNull Context context) {
        return (AppRequestManager) com.bumptech.glide.Glide.with(context);
    }
}
