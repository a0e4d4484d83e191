package com.sysavia.tracercam.utils;

/**
 * The scale mode we supported.
 * <ul>
 * <li>{@link Scale#AUTO}</li>
 * <li>{@link Scale#FIT_HEIGHT}</li>
 * <li>{@link Scale#FIT_WIDTH}</li>
 * <li>{@link Scale#FIT_SCREEN_INSIDE}</li>
 * <li>{@link Scale#FIT_SCREEN_CORP}</li>
 * </ul>
 * 
 */
public interface Scale {
    /** Default mode, fit the image with appropriate scale mode */
    int AUTO = 0;

    /**
     * Fit Height and drop the portions of the image outside the view
     */
    int FIT_HEIGHT = 1;

    /**
     * Fit width and drop the portions of the image outside the view
     */
    int FIT_WIDTH = 2;

    /**
     * Fit both height and width so the image entirely inside the screen. Note the image may not entirely draw if
     * it was scaled up.
     */
    int FIT_SCREEN_INSIDE = 3;

    /**
     * Fit both height and width so the image will full fill the screen( may lost some parts of the photo)
     */
    int FIT_SCREEN_CORP = 4;
}
