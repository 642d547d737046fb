/*
 * Overlay View that, on each onDraw, calls draw on every Graphic in its set while holding a
 * private lock object.
 */
package com.synera.cards.client.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Iterator;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    /**
     * Being a HashSet, the collection iterates in no fixed order and keeps equal graphics only
     * once.
     */
    private HashSet graphics = new HashSet<T>();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {

            Iterator<T> iterator = graphics.iterator();
            while (iterator.hasNext()) {
                T graphic = iterator.next();
                graphic.draw();
            }
        }
    }

    public abstract static class Graphic {
        /**
         * draw receives no Canvas, so an implementation has to get its drawing target some other
         * way.
         */
        abstract public void draw();
    }

}
