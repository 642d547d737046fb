/*
 * After layout, cuts text longer than four lines and ends it with a "read more" label from
 * resources, shown light gray with no underline. setText registers a global layout listener, and
 * onGlobalLayout removes it and checks the laid-out line count. When the text overflows, or its
 * fourth line is ellipsized, onGlobalLayout rewrites the text. That rewrite passes through setText
 * again and re-registers the listener.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.synera.cards.client.R;

public class LoadmoreTextView extends AppCompatTextView implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Zero until addLayoutListener sets it to four. The truncation branch is skipped while it is
     * zero.
     */
    private int maxLines;

    public LoadmoreTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LoadmoreTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Spans cover only the first occurrence of suffix, and text without it is returned unstyled.
     * The ClickableSpan does nothing on click, but with LinkMovementMethod set it makes the label
     * respond to taps. Its updateDrawState removes the default link underline.
     */
    private static SpannableStringBuilder highlightSuffix(String source, String suffix) {
        SpannableStringBuilder sb = new SpannableStringBuilder(source);
        if (!source.contains(suffix)) {
            return sb;
        }
        ClickableSpan clickableSpan = new ClickableSpan() {
            public final void onClick(View widget) {

            }

            public final void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        sb.setSpan(clickableSpan, source.indexOf(suffix), source.indexOf(suffix) + suffix.length(), 0);
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.0f);
        sb.setSpan(relativeSizeSpan, source.indexOf(suffix), source.indexOf(suffix) + suffix.length(), 0);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.LTGRAY);
        sb.setSpan(foregroundColorSpan, source.indexOf(suffix), source.indexOf(suffix) + suffix.length(), 0);
        return sb;
    }

    public final void addLayoutListener() {
        maxLines = 4;
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public final void onGlobalLayout() {
        String inNewStr = getContext().getString(R.string.readmore);
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
        int linesCount = getLineCount();
        if (maxLines > 0 && getLineCount() > maxLines) {
            if (!getText().toString().isEmpty()) {
                // Keeps text up to the end of the fourth line, minus the label length plus one,
                // then appends a space and the label. For example, a line end at offset 200 with a
                // 9-character label keeps characters 0..191.
                setText(getText().subSequence(0, getLayout().getLineEnd(maxLines - 1) - inNewStr.length() + 1) + " " + inNewStr);
                setMovementMethod(LinkMovementMethod.getInstance());
                setText(highlightSuffix(getText().toString(), inNewStr), TextView.BufferType.SPANNABLE);
            }
        } else if (maxLines == linesCount && getLayout() != null && getLayout().getEllipsisCount(linesCount - 1) > 0) {
            setText(getText().subSequence(0, getLayout().getLineEnd(maxLines - 1) - inNewStr.length() + 1) + " " + inNewStr);
            setMovementMethod(LinkMovementMethod.getInstance());
            setText(highlightSuffix(getText().toString(), inNewStr), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Every text change resets maxLines to four and schedules another measurement pass. This
     * includes the truncated text written by onGlobalLayout.
     */
    public final void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        addLayoutListener();
    }

}
