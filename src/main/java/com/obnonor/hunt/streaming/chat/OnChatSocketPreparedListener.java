package com.obnonor.hunt.streaming.chat;

public interface OnChatSocketPreparedListener {
    void onChatSocketPrepared(HuntChatSocket socket);
}
