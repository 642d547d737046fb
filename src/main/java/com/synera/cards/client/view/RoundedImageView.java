/*
 * Image view that draws its image on a white background clipped to rounded corners, then strokes a
 * light gray rounded border over it. Corner radius and border width are fixed in dp and converted
 * to pixels with the display density at construction. onDraw keeps the bounds rectangle and clip
 * path between frames.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {
    private Path clipPath;
    private float cornerRadius;
    private float borderWidth;
    private RectF bounds;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShape();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initShape();
    }

    private void initShape() {
        clipPath = new Path();
        // For example, density 2.0 gives a 16 px radius and a 4 px border.
        cornerRadius = getResources().getDisplayMetrics().density * 8;//in dip
        borderWidth = getResources().getDisplayMetrics().density * 2;//in dip
    }


    protected final void onDraw(Canvas canvas) {
        Paint p = new Paint();
        // Bounds and clip path are built at the first draw and rebuilt whenever the size
        // changes.
        if (bounds == null || bounds.width() != getWidth() || bounds.height() != getHeight()) {
            bounds = new RectF(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        // The white fill covers the whole view before clipping, so the areas outside the rounded
        // corners are painted white too.
        p.setColor(0xFFFFFFFF);
        canvas.drawRect(bounds, p);
        // Clipping after the fill and before super.onDraw limits only the image to the rounded
        // shape.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);

        // The border is drawn with the clip still active, so only the inner half of the stroke,
        // centered on the rounded edge, is visible.
        p.setStrokeWidth(borderWidth);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor("#eeeeee"));
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, p);

    }

}
