package com.ecloud.escreen.util;

/**
 * Told on the main thread when FileManager has finished scanning storage.
 */
public interface OnRefreshListener {
    void onRefresh();
}
