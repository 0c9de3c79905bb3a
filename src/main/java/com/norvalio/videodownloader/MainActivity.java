/*
 * A single screen, built entirely in code, takes a video link typed, pasted or shared from another
 * app and downloads it with the youtubedl-android engine, then copies it into the shared
 * Movies/VideoDL collection. onCreate builds the views, reads any shared link and starts engine
 * setup on a background thread, which sets engineReady. Download and engine update each run on
 * their own worker thread and report back through runOnUiThread, since only the UI thread may
 * change views. The busy flag is shared between the two, so neither can start while the other
 * runs. A download goes into an app-private folder, and saveToGallery then copies the file out and
 * deletes the private copy.
 */
package com.norvalio.videodownloader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * مُحمِّل فيديوهات عربي.
 * يستخدم مكتبة youtubedl-android كمحرك للتحميل.
 * يحفظ الفيديو في معرض الصور (Movies/VideoDL).
 */
public class MainActivity extends Activity {

    /**
     * These are created in buildUi and read later by handleIntent, initEngine and startDownload,
     * so buildUi must run before any of those.
     */
    private EditText urlInput;
    private Button downloadBtn, updateBtn;
    private ProgressBar progressBar;
    private TextView statusText;

    private boolean engineReady = false;  // محرك الفيديو جاهز؟
    /**
     * Only startDownload and updateEngine set this, both on the UI thread, and each worker clears
     * it again through runOnUiThread when it ends.
     */
    private boolean busy = false;         // بيتحمّل/بيتحدّث حالياً؟

    private static final Pattern URL_PATTERN =
            Pattern.compile("https?://\\S+");

    /* =========================================================
       نقطة التشغيل
       ========================================================= */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This order is required, because handleIntent writes into urlInput and initEngine writes
        // into statusText. A link shared at launch reaches startDownload before engineReady is
        // set, so it stays in the field and the user presses download once the engine is ready.
        buildUi();                  // ارسم الشاشة
        handleIntent(getIntent());  // شوف إن كان فيه رابط جي من "مشاركة"
        initEngine();               // جهّز محرك التحميل
    }

    // لو المستخدم شارك رابط من التطبيق وإحنا مفتوحين بالفعل
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets a link shared while the screen is already open go through the same path as one
        // shared at launch.
        handleIntent(intent);
    }

    /* =========================================================
       بناء الشاشة (كل شيء بالكود، مفيش ملفات XML إضافية)
       ========================================================= */

    private void buildUi() {
        // لون شريط الحالة
        getWindow().setStatusBarColor(Color.parseColor("#7b2ff7"));

        // الخلفية: تدرج بنفسجي → وردي
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{ Color.parseColor("#7b2ff7"),
                           Color.parseColor("#f107a3") });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        // Rounding to pixels happens in dp, so at a density of 2.0 the 24 dp padding is 48 px.
        root.setBackground(bg);

        // بطاقة بيضاء
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(24), dp(28), dp(24), dp(24));

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(dp(24));
        card.setBackground(cardBg);

        // العنوان
        TextView title = new TextView(this);
        title.setText("محمّل الفيديو ⬇️");
        title.setTextSize(24);
        title.setTextColor(Color.parseColor("#7b2ff7"));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);

        // وصف المنصات
        TextView sub = new TextView(this);
        sub.setText("انستجرام • إكس • فيسبوك\nالصق الرابط أو شاركه للتطبيق");
        sub.setTextSize(14);
        sub.setTextColor(Color.parseColor("#888888"));
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(8), 0, dp(16));
        card.addView(sub);

        // حقل الرابط
        urlInput = new EditText(this);
        urlInput.setHint("الصق رابط الفيديو هنا");
        urlInput.setTextSize(16);
        urlInput.setSingleLine(true);
        // كيبورد مخصص لكتابة الروابط
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(Color.parseColor("#f4f0fa"));
        inputBg.setCornerRadius(dp(14));
        urlInput.setBackground(inputBg);
        card.addView(urlInput);

        // زر التحميل
        downloadBtn = new Button(this);
        downloadBtn.setText("تحميل الفيديو");
        downloadBtn.setTextSize(18);
        downloadBtn.setTextColor(Color.WHITE);
        downloadBtn.setTypeface(null, Typeface.BOLD);
        GradientDrawable btnBg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ Color.parseColor("#7b2ff7"),
                           Color.parseColor("#f107a3") });
        btnBg.setCornerRadius(dp(30));
        downloadBtn.setBackground(btnBg);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(54));
        btnLp.setMargins(0, dp(18), 0, 0);
        downloadBtn.setLayoutParams(btnLp);
        // The button only calls startDownload, which makes its own busy, engine and link checks.
        downloadBtn.setOnClickListener(v -> startDownload());
        card.addView(downloadBtn);

        // شريط التقدم
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Stays hidden until a download starts. Its 0–100 range matches the percent the engine
        // reports.
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pbLp.setMargins(0, dp(16), 0, 0);
        progressBar.setLayoutParams(pbLp);
        card.addView(progressBar);

        // نص الحالة
        statusText = new TextView(this);
        statusText.setText("جاري تجهيز المحرك...");
        statusText.setTextSize(13);
        statusText.setTextColor(Color.parseColor("#666666"));
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, dp(12), 0, 0);
        card.addView(statusText);

        // زر تحديث المحرك
        updateBtn = new Button(this);
        updateBtn.setText("تحديث المحرك");
        updateBtn.setTextSize(13);
        updateBtn.setTextColor(Color.parseColor("#7b2ff7"));
        GradientDrawable upBg = new GradientDrawable();
        upBg.setColor(Color.parseColor("#f4f0fa"));
        upBg.setCornerRadius(dp(20));
        updateBtn.setBackground(upBg);
        LinearLayout.LayoutParams upLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(40));
        upLp.setMargins(0, dp(14), 0, 0);
        upLp.gravity = Gravity.CENTER;
        updateBtn.setLayoutParams(upLp);
        // The update is refused without a message while a download or update is running.
        updateBtn.setOnClickListener(v -> updateEngine());
        card.addView(updateBtn);

        // حط البطاقة على الخلفية، والخلفية في ScrollView واعرضها
        root.addView(card);
        ScrollView scroll = new ScrollView(this);
        // With fillViewport the gradient fills a tall screen. On a short screen the card can still
        // scroll.
        scroll.setFillViewport(true);  // الخلفية تملا الشاشة
        scroll.addView(root);
        setContentView(scroll);
    }

    /* =========================================================
       معالجة اللينك القادم من "مشاركة"
       ========================================================= */

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // Only a text share is handled, so a normal launch, whose intent has another action,
        // leaves the field empty.
        if (Intent.ACTION_SEND.equals(intent.getAction())
                && intent.hasExtra(Intent.EXTRA_TEXT)) {
            String shared = intent.getStringExtra(Intent.EXTRA_TEXT);
            String url = extractUrl(shared);
            // When the shared text has no http or https link, the field is left as it was.
            if (url != null) {
                urlInput.setText(url);
                toast("تم استلام الرابط");
                startDownload();  // ابدأ التحميل تلقائياً
            } else {
                toast("مفيش رابط في المشاركة");
            }
        }
    }

    // استخرج أول رابط موجود داخل أي نص (بدون مسافات زيادة)
    private String extractUrl(String text) {
        // Returns null both for null text and for text with no match, and callers treat the two
        // the same.
        if (text == null) return null;
        Matcher m = URL_PATTERN.matcher(text);
        return m.find() ? m.group() : null;
    }

    /* =========================================================
       المحرك
       ========================================================= */

    private void initEngine() {
        statusText.setText("جاري تجهيز المحرك...");
        // Setup runs off the UI thread. engineReady is set only after init returns without
        // throwing, so startDownload refuses to run until it has worked.
        new Thread(() -> {
            try {
                YoutubeDL.getInstance().init(getApplicationContext());
                engineReady = true;
                runOnUiThread(() ->
                        statusText.setText("جاهز ✅ الصق رابط فيديو عام"));
            } catch (Throwable t) {
                String err = Log.getStackTraceString(t);
                // The full stack trace can be very long, so it is cut to its first 600 characters
                // to keep the screen readable.
                if (err.length() > 600) err = err.substring(0, 600);
                final String shown = err;
                runOnUiThread(() -> {
                    statusText.setText("فشل تجهيز المحرك (ابعتلي سكرين شوت بالنص ده):\n" + shown);
                    statusText.setTextColor(Color.parseColor("#c62828"));
                    statusText.setTextSize(11);
                    statusText.setGravity(Gravity.START);
                });
            }
        }).start();
    }

    // تحديث المحرك
    private void updateEngine() {
        // busy is set before the thread starts, so a second tap during the update returns here.
        if (busy) return;
        busy = true;
        statusText.setText("جاري تحديث المحرك...");
        new Thread(() -> {
            try {
                YoutubeDL.getInstance().updateYoutubeDL(getApplicationContext());
                runOnUiThread(() -> {
                    statusText.setText("تم تحديث المحرك ✅");
                    busy = false;
                });
            } catch (Throwable e) {
                // String.valueOf turns a null message into the text "null" instead of failing
                // while the error is built.
                String msg = String.valueOf(e.getMessage());
                runOnUiThread(() -> {
                    statusText.setText("فشل التحديث: " + msg);
                    busy = false;
                });
            }
        }).start();
    }

    /* =========================================================
       التحميل (مع حفظ الفيديو في معرض الصور)
       ========================================================= */

    private void startDownload() {
        if (busy) {
            toast("استنى التحميل الحالي يخلص");
            return;
        }
        // Every tap made while the engine is not ready starts another setup attempt in the
        // background and does not download.
        if (!engineReady) {
            toast("المحرك لسه بيتجهز، بجرب تجهيزه تاني");
            initEngine();
            return;
        }
        // The field is filtered again, so pasted text with words around the link still works.
        String url = extractUrl(urlInput.getText().toString());
        if (url == null) {
            toast("الصق رابط صحيح الأول");
            return;
        }

        // The button is disabled and busy is set before the worker starts. Both are undone only in
        // the finally block, whatever the outcome.
        busy = true;
        downloadBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        statusText.setText("جاري قراءة الرابط...");

        // Network and file work runs here. Each view change inside goes through runOnUiThread.
        new Thread(() -> {
            // مجلّد مؤقت للتحميل
            File outDir = new File(
                    getExternalFilesDir(Environment.DIRECTORY_MOVIES), "dl");
            // The folder sits under the app's own Movies directory, separate from the shared
            // gallery.
            if (!outDir.exists()) outDir.mkdirs();
            // Clears files from earlier runs so the largest-file pick after the download cannot
            // return a stale one.
            // listFiles returns null when the folder can't be read or made; the download then
            // fails inside the try below and reports it.
            File[] oldFiles = outDir.listFiles();
            if (oldFiles != null) for (File old : oldFiles) old.delete();

            try {
                // The options give a single video with no playlist. The format rule takes the best
                // file already in mp4 and otherwise the best of any type. The output name is the
                // title cut to 40 characters plus the real extension, and --no-mtime keeps the
                // file's time from being set from the server.
                YoutubeDLRequest req = new YoutubeDLRequest(url);
                req.addOption("--no-playlist");
                req.addOption("-f", "best[ext=mp4]/best");
                req.addOption("-o", outDir.getAbsolutePath() + "/%(title).40s.%(ext)s");
                req.addOption("--no-mtime");

                // execute returns only once the engine is done, and it throws on failure, so the
                // folder scan below sees the finished files.
                YoutubeDL.getInstance().execute(req, (progress, etaSeconds, line) ->
                        runOnUiThread(() -> {
                            // A negative progress means no percent is known. The engine's latest
                            // output line, cut to 80 characters, is shown then.
                            if (progress >= 0) {
                                progressBar.setProgress((int) progress);
                                statusText.setText("بيتحمّل... " + (int) progress + "%");
                            } else if (line != null && !line.isEmpty()) {
                                statusText.setText(line.length() > 80
                                        ? line.substring(0, 80) : line);
                            }
                        }));

                // لاقي الملف اللي اتحمّل (الأكبر حجماً)
                File result = null;
                // The folder was emptied before this run, so what it holds comes from this
                // download, and the largest file is taken as the video.
                File[] downloaded = outDir.listFiles();
                if (downloaded != null) {
                    for (File f : downloaded) {
                        if (result == null || f.length() > result.length()) result = f;
                    }
                }
                // An empty or unreadable folder reaches this throw and is reported as a normal
                // failure by the catch below.
                if (result == null) throw new Exception("الملف مش موجود بعد التحميل");

                // Called on the worker thread, so the copy does not block the screen. Its
                // exceptions go to the same catch.
                saveToGallery(result);

                runOnUiThread(() -> {
                    statusText.setText("تم التحميل ✅ في معرض الصور (Movies/VideoDL)");
                    toast("تم التحميل بنجاح");
                });

            } catch (Exception e) {
                // Some exceptions carry no message, and then toString at least gives the exception
                // class. The text is cut to 150 characters.
                String msg = (e.getMessage() == null) ? e.toString() : e.getMessage();
                if (msg.length() > 150) msg = msg.substring(0, 150);
                final String shown = msg;
                runOnUiThread(() -> {
                    statusText.setText("فشل التحميل: " + shown);
                    toast("فشل التحميل");
                });
            } finally {
                // This runs after both success and failure, so the button comes back on and busy
                // is cleared in every case.
                runOnUiThread(() -> {
                    busy = false;
                    downloadBtn.setEnabled(true);
                });
            }
        }).start();
    }

    // نسخ الفيديو من المجلد المؤقت لمعرض الصور (Movies/VideoDL)
    private void saveToGallery(File file) throws Exception {
        // The values describe a new entry in the shared video collection. RELATIVE_PATH puts it
        // under Movies/VideoDL.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        // The type follows the file's extension, since the format fallback may pick another
        // container than mp4; video/mp4 stays for an extension that isn't known.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                file.getName().substring(file.getName().lastIndexOf('.') + 1));
        values.put(MediaStore.Video.Media.MIME_TYPE, mime != null ? mime : "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH,
                Environment.DIRECTORY_MOVIES + "/VideoDL");

        // insert gives null when the entry cannot be made. That is turned into an exception, so
        // startDownload shows it as a failed download.
        Uri uri = getContentResolver().insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new Exception("مش قادر أحفظ في المعرض");

        try (OutputStream os = getContentResolver().openOutputStream(uri);
             FileInputStream is = new FileInputStream(file)) {
            // The copy goes in 8 KB chunks until read reports no more bytes, so a file of any size
            // is copied without loading it whole.
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
        } catch (Exception e) {
            // An entry that could not be written whole is removed, so no empty or cut video stays
            // in the gallery.
            getContentResolver().delete(uri, null, null);
            // The exception is thrown again after the cleanup, so startDownload still reports the
            // failure. The private copy is kept in that case, and the next download clears it.
            throw e;
        }
        // This is reached only after a full copy, so the temporary file is removed only once the
        // gallery holds the video.
        file.delete();  // مسح النسخة المؤقتة
    }

    /* =========================================================
       أدوات مساعدة صغيرة
       ========================================================= */

    private void toast(String s) {
        // Must be called on the UI thread. The worker code calls it only inside runOnUiThread.
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded to the nearest pixel. At a density of 1.5, 14 dp gives 14
        // × 1.5 + 0.5 = 21.5, cut to 21 px.
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }
}
