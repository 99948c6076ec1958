/*
 * TapFeedAdView maps each callback to its download button's text and progress.
 */
package com.tapsdk.tapad;

/**
 * Follows the download of an ad's app.
 */
public interface TapAppDownloadListener {
    void onIdle();

    void onDownloadStart();

    void onUpdateDownloadProgress(int progress);

    void onDownloadComplete();

    void onDownloadError();

    void onInstalled();
}
