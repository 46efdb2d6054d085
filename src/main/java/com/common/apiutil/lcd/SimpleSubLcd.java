/*
 * Wraps one MiniLcd: init opens it, show draws a bitmap on it and release closes it, each
 * returning MiniLcd's int result unchanged.
 */
package com.common.apiutil.lcd;

import android.content.Context;
import android.graphics.Bitmap;
import android.pt.MiniLcd;

/**
 * The customer display, drawn through the panel's MiniLcd.
 */
public class SimpleSubLcd {
    private final MiniLcd miniLcd = new MiniLcd();

    public SimpleSubLcd(Context context) {
    }

    /**
     * The MiniLcd exists from construction but is opened only here, so a show before init draws on
     * an unopened panel.
     */
    public int init() {
        return miniLcd.open();
    }

    public int show(Bitmap bitmap) {
        return miniLcd.displayPicture(0, 0, bitmap);
    }

    /**
     * MiniLcd takes x first, so left is passed before top, although this method lists top before
     * left.
     */
    public int show(Bitmap bitmap, int top, int left) {
        return miniLcd.displayPicture(left, top, bitmap);
    }

    public int release() {
        return miniLcd.close();
    }
}
