package app.task;

import android.content.Context;
import android.os.Bundle;

/**
 * Base of the map-place searches (SearchOoiTask by tag, SearchOoiByOoiTask by name): each one
 * fetches the search reply and files it into its result bundle with {@link #putResult}.
 */
public abstract class SearchBaseTask extends StoreInfoTask {

    public SearchBaseTask(Context context, TaskListener listener) {
        super(context, listener);
    }

    /**
     * Files a place-search reply into the bundle: "status", "ooi", "tel", "working" and the
     * opening hours "start0".."end6" (see StoreInfoTask.parseStoreInfo).
     */
    static void putResult(Bundle bundle, String data) {
        parseStoreInfo(bundle, data);
    }
}
