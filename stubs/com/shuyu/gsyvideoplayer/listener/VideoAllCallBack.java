// Stand-in for the unserved GSYVideoPlayer's com.shuyu.gsyvideoplayer.listener.VideoAllCallBack:
// the player events this app listens to (preparing, prepared, error). Each is a no-op unless
// overridden; the url is the video's and objects holds its title.
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {
    default void onStartPrepared(String url, Object... objects) {
    }

    default void onPrepared(String url, Object... objects) {
    }

    default void onPlayError(String url, Object... objects) {
    }
}
