/*
 * Stand-in for MaskEditText (com.santalu.widget; not available here): a small working replacement.
 * An EditText that lays what the user types into the mask given by the layout attribute
 * app:met_mask ('#' is one typed character, any other character is a literal placed between them,
 * e.g. "#-####-#####-##-#"), and hands back the typed characters without the literals. Without a
 * mask it behaves as a plain EditText. Only the members the app calls.
 */
package com.santalu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MaskEditText extends AppCompatEditText {
    private String mask;

    public MaskEditText(Context context) {
        this(context, null);
    }

    public MaskEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MaskEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int maskAttr = context.getResources().getIdentifier("met_mask", "attr", context.getPackageName());
        if (attrs != null && maskAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{maskAttr});
            mask = a.getString(0);
            a.recycle();
        }
        if (mask != null && !mask.isEmpty()) {
            addTextChangedListener(new MaskFormatter());
        }
    }

    /** The characters the user typed, without the mask's literals. */
    public String getValue() {
        Editable text = getText();
        if (text == null) {
            return null;
        }
        return mask == null ? text.toString() : unmask(text);
    }

    private String unmask(CharSequence text) {
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (mask.indexOf(c) < 0 || c == '#') {
                raw.append(c);
            }
        }
        return raw.toString();
    }

    private String applyMask(String raw) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < raw.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                out.append(raw.charAt(next++));
            } else {
                out.append(m);
            }
        }
        return out.toString();
    }

    private final class MaskFormatter implements TextWatcher {
        private boolean busy;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (busy) {
                return;
            }
            String formatted = applyMask(unmask(s));
            if (!formatted.contentEquals(s)) {
                busy = true;
                s.replace(0, s.length(), formatted);
                busy = false;
            }
        }
    }
}
