/*
 * Supplies the page mode, a tap handler and a bitmap of the screen.
 */
package com.elnoren.reader;

import android.graphics.Bitmap;
import android.view.MotionEvent;

public interface ScreenProvider {
    public int getPageMode();
    public boolean onScreenTapUp(MotionEvent e);
    Bitmap getScreenBitmap();
}
