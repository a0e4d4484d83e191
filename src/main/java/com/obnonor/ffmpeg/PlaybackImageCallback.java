package com.obnonor.ffmpeg;

import android.graphics.Bitmap;

/**
 * Receives the image currently shown by a playback player.
 */
public interface PlaybackImageCallback {
    void ImageCallback(Bitmap bitmap);
}
