package text;

import android.text.Html;
import android.text.TextUtils;

/**
 * Turns a name as the server sends it (may carry HTML entities, stray spaces, or be null) into the
 * text shown beside a comment.
 */
public final class TextFormatter {

    public TextFormatter() {
    }

    public String format(String text) {
        if (TextUtils.isEmpty(text) || text.contentEquals("null")) {
            return "";
        }
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
