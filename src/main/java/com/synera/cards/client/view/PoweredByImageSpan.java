/*
 * Image span that draws a fixed drawable resource inline, centered vertically in the line rather
 * than on the baseline. draw and getSize share a weakly held drawable, which is fetched through
 * getDrawable again only after it has been collected. getSize copies the paint's font metrics, so
 * the image leaves the line height to the text.
 */
package com.synera.cards.client.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import com.synera.cards.client.R;
import com.synera.cards.client.WelcomeActivity;

import java.lang.ref.WeakReference;

public final class PoweredByImageSpan extends ImageSpan {
    private int drawMode = -12;
    private WeakReference<Drawable> cachedDrawable;

    public PoweredByImageSpan(WelcomeActivity context) {
        super(context, R.drawable.loga_powered);
    }

    public final void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        if (this.drawMode == -12) {
            Drawable cachedDrawable = null;
            if (this.cachedDrawable != null) {
                cachedDrawable = this.cachedDrawable.get();
            }
            if (cachedDrawable == null) {
                cachedDrawable = getDrawable();
                this.cachedDrawable = new WeakReference<>(cachedDrawable);
            }
            // save and restore confine the translation to this drawable, so later drawing on the
            // canvas is unaffected.
            canvas.save();
            // Centers with integer division. For example, top 0, bottom 60 and an intrinsic height
            // of 40 give an offset of 30 - 20 = 10.
            canvas.translate(x, (float) ((top + bottom) / 2 - cachedDrawable.getIntrinsicHeight() / 2));
            cachedDrawable.draw(canvas);
            canvas.restore();
            return;
        }
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
    }

    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable cachedDrawable = null;
        if (this.cachedDrawable != null) {
            cachedDrawable = this.cachedDrawable.get();
        }
        if (cachedDrawable == null) {
            cachedDrawable = getDrawable();
            this.cachedDrawable = new WeakReference<>(cachedDrawable);
        }
        Rect rect = cachedDrawable.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            fm.ascent = pfm.ascent;
            fm.descent = pfm.descent;
            fm.top = pfm.top;
            fm.bottom = pfm.bottom;
        }
        // The right edge of the bounds serves as the advance width because ImageSpan gives a
        // resource drawable bounds starting at 0.
        return rect.right;
    }
}
