package com.sysavia.tracercam.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.sysavia.tracercam.LiveView.TransformableContent;

import java.util.Arrays;

/**
 * Utility class to do content transforming (e.g. zoom, pan) to TransformableContent. Beside the
 * simple translate and zoom operations, this class also provide:
 * <ul>
 * <li>{@link ContentTransformUtils#createFitBoundaryAnimation(TransformableContent, long)}:
 * get an animation which animate to fit the content boundary</li>
 * <li>{@link ContentTransformUtils#panWithBoundary(TransformableContent, float, float)} :
 * translate but only no white-margin will seen.</li>
 * <li>......</li>
 * </ul>.
 */
public class ContentTransformUtils {
    private static final String TAG = null;
    private static final boolean VERBOSE = false;
    /** Temp struct to prevent allocation */
    private static final Matrix sTmpMatrix = new Matrix();
    /**
     * All methods share these buffers, so calls must not overlap across threads. A method also
     * must not keep a result in one buffer while calling another method that rewrites it.
     */
    private static final float[] sTmpFloats = new float[9];
    private static final RectF sTransformedRegion = new RectF();
    private static final RectF sOriginRegion = new RectF();
    
    /**
     * Get content's transformed region. That is, a normalized region with the final content's matrix applied.
     * Please note only translate and scale, no rotation.
     * 
     * @param content the content
     * @param rectf the RectF which dest to write the result.
     */
    public static void getTransformedRegion(TransformableContent content, RectF rectf) {
        content.getContentSize(rectf);
        content.getContentMatrix(sTmpMatrix);
        // mapRect gives the axis-aligned bounds of the mapped rectangle, which matches the
        // no-rotation rule.
        sTmpMatrix.mapRect(rectf);
    }
    
    /**
     * Pan by the specified delta x position and delta y position.
     * 
     * @param content the content to pan
     * @param deltaX the delta x position to pan
     * @param deltaY the delta y position to pan
     */
    public static void panBy(TransformableContent content, float deltaX, float deltaY) {
        content.getContentMatrix(sTmpMatrix);
        sTmpMatrix.postTranslate(deltaX, deltaY);
        content.setContentMatrix(sTmpMatrix);
    }
    
    /**
     * Pan to the specified position.
     * 
     * @param content the content to pan
     * @param x the destination x position to pan
     * @param y the destination y position to pan
     */
    public static void panTo(TransformableContent content, float x, float y) {
        content.getContentMatrix(sTmpMatrix);
        // Only the translation entries are replaced, so the current scale is kept.
        sTmpMatrix.getValues(sTmpFloats);
        sTmpFloats[Matrix.MTRANS_X] = x;
        sTmpFloats[Matrix.MTRANS_Y] = y;
        sTmpMatrix.setValues(sTmpFloats);
        content.setContentMatrix(sTmpMatrix);
    }
    
    /**
     * Zoom content by a delta scale around a pivot point.
     * 
     * @param content the content to do zoom
     * @param deltaScale the delta scale to add to the content
     * @param ratioX the pivot x of the scale
     * @param ratioY the pivot y of the scale
     */
    public static void zoomBy(TransformableContent content, float deltaScale, float ratioX, float ratioY) {
        content.getContentMatrix(sTmpMatrix);
        // deltaScale multiplies the current scale: 2 doubles it and 1 leaves it unchanged. The
        // pivot point stays fixed on screen.
        sTmpMatrix.postScale(deltaScale, deltaScale, ratioX, ratioY);
        content.setContentMatrix(sTmpMatrix);
    }
    
    public static void zoomAndPanTo(TransformableContent content, float scale, float dstX, float dstY) {
        // reset discards the old matrix. Scaling about the origin and then translating puts the
        // scaled content's origin at (dstX, dstY).
        sTmpMatrix.reset();
        sTmpMatrix.postScale(scale, scale);
        sTmpMatrix.postTranslate(dstX, dstY);
        content.setContentMatrix(sTmpMatrix);
    }
    
    /**
     * Set the content matrix to a pure 'scale', dropping the current translate
     * 
     * @param content the content
     * @param scale the scale of the content to zoom
     */
    public static void zoomTo(TransformableContent content, float scale) {
        content.getContentMatrix(sTmpMatrix);
        // setScale replaces every entry, so the matrix just read only serves as the object to
        // fill.
        sTmpMatrix.setScale(scale, scale);
        content.setContentMatrix(sTmpMatrix);
    }
    
    /**
     * Set the content matrix to a pure 'scale' around the pivot (dstX, dstY), dropping the current translate
     * 
     * @param content the content
     * @param scale the scale of the content to zoom
     * @param dstX the pivot x of the scale
     * @param dstY the pivot y of the scale
     */
    public static void zoomTo(TransformableContent content, float scale, float dstX, float dstY) {
        content.getContentMatrix(sTmpMatrix);
        sTmpMatrix.setScale(scale, scale, dstX, dstY);
        content.setContentMatrix(sTmpMatrix);
    }
    
    /**
     * Pan but only with boundary
     * 
     * @param content the content to pan
     * @param deltaX the delta x position to pan
     * @param deltaY the delta y position to pan
     */
    public static void panWithBoundary(TransformableContent content, float deltaX, float deltaY) {
        RectF rect = sTransformedRegion;
        getTransformedRegion(content, rect);
        float width = rect.width();
        float height = rect.height();
        
        // get the real visible region of the content

        final float boubdaryWidth = content.getBoundaryWidth();
        final float boubdaryHeight = content.getBoubdaryHeight();
        // Only an axis where the content is at least as large as the boundary can pan. A delta is
        // kept only while it moves a hidden edge inward, and it is clipped so that edge stops at
        // the boundary. With boundary 1000 and content 1500 at left -100, deltaX 300 becomes 100.
        if (width >= boubdaryWidth) {
            if (deltaX > 0 && rect.left < 0) {
                if (rect.left + deltaX > 0) {
                    deltaX = -rect.left;
                }
            } else if (deltaX < 0 && rect.right > boubdaryWidth) {
                if (rect.right + deltaX < boubdaryWidth) {
                    deltaX = boubdaryWidth - rect.right;
                }
            } else {
                deltaX = 0;
            }
        } else {
            deltaX = 0;
        }
        if (height >= boubdaryHeight) {
            if (deltaY > 0 && rect.top < 0) {
                if (rect.top + deltaY > 0) {
                    deltaY = -rect.top;
                }
            } else if (deltaY < 0 && rect.bottom > boubdaryHeight) {
                if (rect.bottom + deltaY < boubdaryHeight) {
                    deltaY = boubdaryHeight - rect.bottom;
                }
            } else {
                deltaY = 0;
            }
        } else {
            deltaY = 0;
        }
        
        panBy(content, deltaX, deltaY);
    }
    
    /**
     * Create an {@link Animation} which will fit the content to the boundary of the view.
     * 
     * @param content the content which want to animation
     * @param animDuration the animation duration
     */
    public static Animation createFitBoundaryAnimation(TransformableContent content, long animDuration) {
        final int boundaryWidth = content.getBoundaryWidth();
        final int boundaryHeight = content.getBoubdaryHeight();
        
        // Returns null for a boundary with no size or for empty content, before any division by
        // these sizes.
        if (boundaryWidth <= 0 || boundaryHeight <= 0) {
            return null;
        }
        
        /*
         * get the original and transfored rect and size
         */
        final RectF transRegion = sTransformedRegion;
        
        final RectF originRegion = sOriginRegion;
        
        getTransformedRegion(content, transRegion);
        content.getContentSize(originRegion);
        final int originWidth = (int)originRegion.width();
        final int originHeight = (int)originRegion.height();
        final int transWidth = (int)transRegion.width();
        final int transHeight = (int)transRegion.height();
        if (originWidth <= 0 || originHeight <= 0) {
            return null;
        }
        
        /*
         * compute the scale ratio
         */
        boolean fitWidth = false;
        boolean fitHeight = false;
        float scaleRatio = 1f;
        // The current scale is read from width only. This assumes equal x and y scale, which every
        // setter here keeps.
        float fromRatio = transRegion.width() / originWidth;
        
        final float[] usedRatios = new float[] {
            boundaryWidth / originRegion.width(), boundaryHeight / originRegion.height()
        };
        
        // After sorting, [0] is the fit-inside scale and [1] is the fill scale.
        Arrays.sort(usedRatios);
        
        // The 1-pixel tolerance absorbs int truncation of the sizes. With boundary 1000x500 and
        // content 2000x500, the ratios are 0.5 and 1.0. From scale 0.3 it goes to 0.5 centred at
        // (0, 125), from 0.7 to 1.0 at (-500, 0), and from 1.2 nothing changes.
        if (Math.abs(boundaryWidth - transWidth) <= 1 || Math.abs(boundaryHeight - transHeight) <= 1) {
            // already fits the boundary
        } else if (fromRatio <= usedRatios[0]) {
            
            // fits to the boundary
            scaleRatio = usedRatios[0];
            fitWidth = true;
        } else if (fromRatio >= usedRatios[0] && fromRatio < usedRatios[1]) {
            
            scaleRatio = usedRatios[1];
            fitHeight = true;
        } else {
            
            // no fit
        }
        
        /*
         * Translate pre-defined
         */
        float toX = 0;
        float toY = 0;
        if (fitWidth) {
            toX = (boundaryWidth - originWidth *scaleRatio) / 2;
            toY = (boundaryHeight - originHeight *scaleRatio) / 2;
        } else if (fitHeight) {
            toX = (boundaryWidth - originWidth *scaleRatio) / 2;
            toY = (boundaryHeight - originHeight *scaleRatio) / 2;
        }
        
        AnimationSet animSet = null;
        
        // With no duration the fit is applied at once and null is returned.
        if (animDuration <= 0) {
            // apply directly, no animation is returned
            if (fitWidth || fitHeight) {
                if (fitWidth || fitHeight) {
                    zoomAndPanTo(content, scaleRatio, toX, toY);
                }
            }
        } else {
            if (fitWidth || fitHeight) {
                animSet = new AnimationSet(true);
                // The scale animates about (0,0), matching zoomAndPanTo's scale-then-translate
                // layout.
                final ScaleAnimation scaleAnim = new ScaleAnimation(fromRatio, scaleRatio, fromRatio, scaleRatio);
                scaleAnim.setDuration(animDuration);
                animSet.addAnimation(scaleAnim);
            }
            
            if (fitWidth || fitHeight) {
                if (animSet == null) {
                    animSet = new AnimationSet(true);
                }
                final TranslateAnimation transAnim = new TranslateAnimation(transRegion.left, toX, transRegion.top,
                        toY);
                transAnim.initialize(originWidth, originHeight, boundaryWidth, boundaryHeight);
                transAnim.setDuration(animDuration);
                animSet.addAnimation(transAnim);
            }
        }
        // The result is also null when no fit is needed, so callers must check it before starting.
        return animSet;
    }

    /**
     * Scale the content with the given {@link Scale} mode and center it in the boundary.
     * 
     */
    public static void scale(TransformableContent content, int scaleMode) {
        final RectF originRegion = sOriginRegion;
        content.getContentSize(originRegion);
        final float originWidth = originRegion.width();
        final float originHeight = originRegion.height();
        final float boundaryWidth = content.getBoundaryWidth();
        final float boundaryHeight = content.getBoubdaryHeight();
        final float fitWidthRatio = boundaryWidth / originWidth;
        final float fitHeightRatio = boundaryHeight / originHeight;
        float scaleRatio;
        // With boundary 1080x1920 and content 1920x1080, the width ratio is 0.5625 and the height
        // ratio about 1.78. Inside and AUTO use 0.5625 with pan (0, 656.25), while crop uses 1.78.
        switch (scaleMode) {
            case Scale.FIT_WIDTH:
                scaleRatio = fitWidthRatio;
                break;
            case Scale.FIT_HEIGHT:
                scaleRatio = fitHeightRatio;
                break;
            case Scale.FIT_SCREEN_INSIDE:
                scaleRatio = Math.min(fitWidthRatio, fitHeightRatio);
                break;
            case Scale.FIT_SCREEN_CORP:
                scaleRatio = Math.max(fitWidthRatio, fitHeightRatio);
                break;
            // Unknown modes behave like AUTO, which equals FIT_SCREEN_INSIDE.
            default:
                // fall through
            case Scale.AUTO:
                scaleRatio = Math.min(fitWidthRatio, fitHeightRatio);
                break;
        }
        zoomAndPanTo(content, scaleRatio, (boundaryWidth - originWidth * scaleRatio) / 2,
                (boundaryHeight - originHeight * scaleRatio) / 2);
    }

}
