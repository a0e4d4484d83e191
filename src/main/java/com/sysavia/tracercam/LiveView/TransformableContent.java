package com.sysavia.tracercam.LiveView;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Content that can be panned and zoomed by a matrix inside a boundary.
 */
public interface TransformableContent {
    /** Untransformed content size, from (0,0); empty when there is no content. */
    void getContentSize(RectF rect);

    void getContentMatrix(Matrix matrix);

    void setContentMatrix(Matrix matrix);

    int getBoundaryWidth();

    int getBoubdaryHeight();
}
