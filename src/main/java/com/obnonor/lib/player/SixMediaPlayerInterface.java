package com.obnonor.lib.player;

import org.json.JSONObject;

import java.util.Queue;

/**
 * Common controls of the media players. getProgress() answers through
 * SixMediaPlayerListener.onProgress.
 */
public interface SixMediaPlayerInterface {
    void release();

    void setItem(JSONObject item, boolean isPath);

    void setUri(String uri);

    void restart();

    void resume();

    void pause();

    void stop();

    void seekTo(int target);

    void getProgress();

    JSONObject getItem();

    SixMediaPlayerStatus getStatus();

    int getVolume();

    void setVolume(int volume);

    boolean isCompleted();

    boolean isLooping();

    void setLooping(boolean looping);

    boolean isPaused();

    boolean isPlaying();

    boolean isPreparing();

    Queue<SixMediaPlayerListener> getListener();

    void addListener(SixMediaPlayerListener listener);

    void removeListener(SixMediaPlayerListener listener);
}
