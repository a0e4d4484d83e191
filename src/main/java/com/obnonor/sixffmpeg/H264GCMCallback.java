package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

public interface H264GCMCallback {
    void SetBitMap(Bitmap bitmap);
}
