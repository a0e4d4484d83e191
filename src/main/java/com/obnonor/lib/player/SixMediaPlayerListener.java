package com.obnonor.lib.player;

/**
 * Player events; progress values are in seconds.
 */
public interface SixMediaPlayerListener {
    void onPlayerUpdate();

    void onPlayerComplete();

    void onProgress(int progress, int position, int duration);

    void onError(SixMediaPlayerError error, String message);

    void onPlayerDestroy();

    void onVolume(int left, int right);
}
