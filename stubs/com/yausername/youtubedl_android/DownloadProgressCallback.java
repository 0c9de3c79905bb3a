package com.yausername.youtubedl_android;

/**
 * Stand-in for the youtubedl-android engine's progress callback (see YoutubeDL in this folder).
 * progress is the percent done, or -1 when it is not known; line is a line of the engine's output.
 */
public interface DownloadProgressCallback {
    void onProgressUpdate(float progress, long etaInSeconds, String line);
}
