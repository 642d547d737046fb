package app.testing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What a person sees on the current activity: its visible texts, buttons marked as "[text]". */
public final class Screen {
    private Screen() {
    }

    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        if (activity.getTitle() != null) {
            out.add("title: " + activity.getTitle());
        }
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(view instanceof Button ? "[" + text + "]" : text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
