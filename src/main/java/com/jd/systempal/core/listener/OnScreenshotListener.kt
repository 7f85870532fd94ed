/*
 * Callback that receives a Bitmap; the Bitmap may be null, so implementers must check it.
 */
package com.jd.systempal.core.listener

import android.graphics.Bitmap

interface OnScreenshotListener {
    fun onScreenshot(bitmap: Bitmap?)
}
