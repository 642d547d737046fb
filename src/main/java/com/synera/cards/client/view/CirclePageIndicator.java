package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, one per page; the current page's dot is filled, the others are
 * outlined. It follows the pager once given to setViewPager.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) return;
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(this);
            currentPage = pager.getCurrentItem();
        }
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (viewPager != null) viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private int pageCount() {
        return (viewPager == null || viewPager.getAdapter() == null) ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius * 2 + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) return;
        float step = radius * 4;
        float total = (count - 1) * step;
        float startX = getWidth() / 2f - total / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * step, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
