/*
 * Holds four MRAID layout rectangles: screen, maximum, current and default, each kept in pixels
 * and in dp. Each setter writes the pixel rect and then overwrites the dp copy from it, so the
 * pair always matches. The Rect objects are created once and updated in place. Getters return only
 * the dp rects, and they hand out the stored objects themselves, so a caller's edits change the
 * layout.
 */
package com.socdm.d.adgeneration.mraid;

import android.content.Context;
import android.graphics.Rect;

import utils.DisplayUtils;

public class MraidLayout {
    /**
     * Application context, used only to get the resources for pxToDp.
     */
    private final Context context;

    private final Rect defaultRect;
    private final Rect defaultRectPx;
    private final Rect maxRect;
    private final Rect maxRectPx;
    private final Rect currentRect;
    private final Rect currentRectPx;
    private final Rect screenRect;
    private final Rect screenRectPx;

    /**
     * Each edge is converted on its own, so a rect at origin keeps left and top at 0 in dp.
     */
    private Rect convertToDp(Rect rectPx) {
        return new Rect(
                DisplayUtils.pxToDp(this.context.getResources(), rectPx.left),
                DisplayUtils.pxToDp(this.context.getResources(), rectPx.top),
                DisplayUtils.pxToDp(this.context.getResources(), rectPx.right),
                DisplayUtils.pxToDp(this.context.getResources(), rectPx.bottom)
        );
    }

    final void setScreenSize(int width, int height) {
        // The screen rect always starts at 0,0.
        this.screenRectPx.set(0, 0, width, height);
        this.screenRect.set(this.convertToDp(this.screenRectPx));
    }

    final void setMaxSize(int x, int y, int width, int height) {
        // Takes an origin plus a size; (10, 20, 100, 50) stores the pixel rect left 10, top 20,
        // right 110, bottom 70.
        this.maxRectPx.set(x, y, x + width, y + height);
        this.maxRect.set(this.convertToDp(this.maxRectPx));
    }

    final Rect getCurrentRect() {
        return this.currentRect;
    }

    final void setCurrentPosition(int x, int y, int width, int height) {
        this.currentRectPx.set(x, y, x + width, y + height);
        this.currentRect.set(this.convertToDp(this.currentRectPx));
    }

    final Rect getDefaultRect() {
        return this.defaultRect;
    }

    final void setDefaultPosition(int x, int y, int width, int height) {
        this.defaultRectPx.set(x, y, x + width, y + height);
        this.defaultRect.set(this.convertToDp(this.defaultRectPx));
    }

    final Rect getScreenSize() {
        return this.screenRect;
    }

    MraidLayout(Context context) {
        this.context = context.getApplicationContext();
        this.screenRectPx = new Rect();
        this.screenRect = new Rect();
        this.defaultRectPx = new Rect();
        this.defaultRect = new Rect();
        this.maxRectPx = new Rect();
        this.maxRect = new Rect();
        this.currentRectPx = new Rect();
        this.currentRect = new Rect();
    }

    final Rect getMaxRect() {
        return this.maxRect;
    }
}
