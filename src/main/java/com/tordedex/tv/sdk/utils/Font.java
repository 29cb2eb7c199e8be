package com.tordedex.tv.sdk.utils;

public class Font {

    /**
     * Text size in real pixels; the views scale it by their zoom before asking for the font.
     */
    final int size;

    private Font(int size) {
        this.size = size;
    }

    /**
     * Face and style are dropped; only the size is kept.
     */
    public static Font getFont(int face, int style, int size) {
        return new Font(size);
    }
}
