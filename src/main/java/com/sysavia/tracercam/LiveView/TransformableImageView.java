package com.sysavia.tracercam.LiveView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView whose drawable is the content and whose size is the boundary. The matrix set here is
 * drawn only in ScaleType.MATRIX.
 */
public class TransformableImageView extends ImageView implements TransformableContent {

    public TransformableImageView(Context context) {
        super(context);
    }

    @Override
    public void getContentSize(RectF rect) {
        Drawable d = getDrawable();
        if (d == null) {
            rect.setEmpty();
        } else {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
    }

    @Override
    public void getContentMatrix(Matrix matrix) {
        matrix.set(getImageMatrix());
    }

    /**
     * Ignored without a drawable: a fit computed against no content has no meaning.
     */
    @Override
    public void setContentMatrix(Matrix matrix) {
        if (getDrawable() != null) {
            setImageMatrix(matrix);
        }
    }

    @Override
    public int getBoundaryWidth() {
        return getWidth();
    }

    @Override
    public int getBoubdaryHeight() {
        return getHeight();
    }
}
