package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the youtubedl-android engine, whose Python binaries are built for Android and
 * can't run under Robolectric. It downloads a direct media link over HTTP(S) for real; it has
 * no site extractors, so --no-playlist, -f and --no-mtime have nothing to act on and are
 * accepted. There is no release server to update from.
 */
public class YoutubeDL {

    private static final YoutubeDL INSTANCE = new YoutubeDL();

    private volatile boolean initialized;

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Only sets a flag in this stub, unlike the library's init, which unpacks its Python
        // runtime and yt-dlp.
        initialized = true;
    }

    /**
     * Does nothing in this stub, whereas the library fetches a newer yt-dlp release; tests
     * therefore see an update that always succeeds at once.
     */
    public void updateYoutubeDL(Context context) {
    }

    /**
     * Fetches the request's URL into the path that -o names, %(title).40s standing for the
     * link's file name without its extension (cut to 40 chars) and %(ext)s for that extension
     * (mp4 where it has none).
     */
    public void execute(YoutubeDLRequest request, DownloadProgressCallback callback)
            throws IOException {
        if (!initialized) throw new IllegalStateException("YoutubeDL is not initialized");
        URL url = new URL(request.url);
        String name = new File(url.getPath()).getName();
        int dot = name.lastIndexOf('.');
        String title = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot + 1) : "mp4";
        if (title.length() > 40) title = title.substring(0, 40);
        File out = new File(request.options.get("-o")
                .replace("%(title).40s", title).replace("%(ext)s", ext));

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            int status;
            try {
                status = conn.getResponseCode();
            } catch (IOException e) {
                throw new IOException("Unable to reach " + url + ": " + e, e);
            }
            if (status >= 400) {
                throw new IOException("HTTP Error " + status + ": " + conn.getResponseMessage()
                        + " (" + url + ")");
            }
            download(conn, out, callback);
        } finally {
            conn.disconnect();
        }
    }

    private static void download(HttpURLConnection conn, File out,
            DownloadProgressCallback callback) throws IOException {
        long length = conn.getContentLengthLong();
        long done = 0;
        long start = System.nanoTime();
        out.getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
                done += n;
                if (length > 0) {
                    double seconds = (System.nanoTime() - start) / 1e9;
                    long eta = (long) ((length - done) * seconds / done);
                    callback.onProgressUpdate(done * 100f / length, eta,
                            "[download] " + done + " of " + length + " bytes");
                } else {
                    callback.onProgressUpdate(-1, -1, "[download] " + done + " bytes");
                }
            }
        }
    }
}
