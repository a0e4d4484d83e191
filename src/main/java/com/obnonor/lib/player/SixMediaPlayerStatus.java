package com.obnonor.lib.player;

public enum SixMediaPlayerStatus {
    INIT,
    LOADED,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    COMPLETED,
    ERROR,
}
