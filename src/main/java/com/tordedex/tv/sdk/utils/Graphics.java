/*
 * Wraps an Android Canvas and one Paint to keep a colour, alpha and font state and to draw
 * rectangles, images and text by anchor. The zoom settings are static and shared by every
 * instance, so setConfig affects all Graphics objects. Positions are multiplied by the scale only
 * when zooming. Image sizes are never scaled here, because Image already scales its bitmaps, and
 * text size comes from the Font as given. Anchors then shift the scaled point by the measured
 * size.
 */
package com.tordedex.tv.sdk.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws in the 1280x720 design space (Screen.SW, Screen.SH), scaled to the real surface when
 * zooming. Anchors are bit flags: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32.
 */
public class Graphics {

    /**
     * LEFT has no constant: it is the default when neither HCENTER nor RIGHT is set, and HCENTER
     * wins when both are.
     */
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int RIGHT = 8;
    private static final int TOP = 16;
    private static final int BOTTOM = 32;

    private static boolean isZoom = false;
    private static float scaleW = 1.0f;
    private static float scaleH = 1.0f;

    private final Canvas canvas;
    private final Paint paint = new Paint();
    private int rgb = 0;
    private int alpha = 255;

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        paint.setAntiAlias(true);
        applyColor();
    }

    public static void setConfig(boolean isZoom, float scaleW, float scaleH) {
        Graphics.isZoom = isZoom;
        Graphics.scaleW = scaleW;
        Graphics.scaleH = scaleH;
    }

    /**
     * At scale 1.5 design x 640 becomes 960 real pixels; without zoom the value passes through.
     */
    private static float x(int x) {
        return isZoom ? x * scaleW : x;
    }

    private static float y(int y) {
        return isZoom ? y * scaleH : y;
    }

    private void applyColor() {
        // Alpha goes in the top byte and rgb is masked to 24 bits: alpha 128 with 0xffffff gives
        // 0x80ffffff.
        paint.setColor((alpha << 24) | (rgb & 0xffffff));
    }

    public void setFont(Font font) {
        paint.setTextSize(font.size);
    }

    /**
     * 0xRRGGBB, drawn opaque unless setAlpha says otherwise.
     */
    public void setColor(int rgb) {
        this.rgb = rgb;
        applyColor();
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        applyColor();
    }

    public void fillRect(int x, int y, int w, int h) {
        // Both corners are scaled, so the size scales too: 300 wide at 1.5 draws 450.
        canvas.drawRect(x(x), y(y), x(x + w), y(y + h), paint);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        float left = x(x);
        float top = y(y);
        int w = img.bitmap.getWidth();
        int h = img.bitmap.getHeight();
        // Offsets use the bitmap's real size unscaled. Vertically VCENTER wins over BOTTOM, and
        // TOP or no flag keeps the top edge.
        if ((anchor & HCENTER) != 0) {
            left -= w / 2f;
        } else if ((anchor & RIGHT) != 0) {
            left -= w;
        }
        if ((anchor & VCENTER) != 0) {
            top -= h / 2f;
        } else if ((anchor & BOTTOM) != 0) {
            top -= h;
        }
        canvas.drawBitmap(img.bitmap, left, top, paint);
    }

    public void drawString(String str, int x, int y, int anchor) {
        float left = x(x);
        float baseline = y(y);
        float w = paint.measureText(str);
        Paint.FontMetrics fm = paint.getFontMetrics();
        if ((anchor & HCENTER) != 0) {
            left -= w / 2f;
        } else if ((anchor & RIGHT) != 0) {
            left -= w;
        }
        // drawText takes a baseline. TOP adds -ascent so the text hangs below y, BOTTOM lifts by
        // descent, and VCENTER centres between ascent and descent. With no vertical flag y is the
        // baseline, and TOP wins over BOTTOM, which wins over VCENTER.
        if ((anchor & TOP) != 0) {
            baseline -= fm.ascent;
        } else if ((anchor & BOTTOM) != 0) {
            baseline -= fm.descent;
        } else if ((anchor & VCENTER) != 0) {
            baseline -= (fm.ascent + fm.descent) / 2f;
        }
        canvas.drawText(str, left, baseline, paint);
    }
}
