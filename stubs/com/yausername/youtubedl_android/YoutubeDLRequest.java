package com.yausername.youtubedl_android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the youtubedl-android engine's request (see YoutubeDL in this folder):
 * the URL and the command-line options it is given, a flag's value being null.
 */
public class YoutubeDLRequest {

    final String url;
    final Map<String, String> options = new LinkedHashMap<>();

    public YoutubeDLRequest(String url) {
        this.url = url;
    }

    public YoutubeDLRequest addOption(String option) {
        options.put(option, null);
        return this;
    }

    public YoutubeDLRequest addOption(String option, String argument) {
        // Repeating an option keeps only its last value here, while the library keeps each value.
        options.put(option, argument);
        return this;
    }
}
