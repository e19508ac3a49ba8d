/*
 * Renders an HTML string into a TextView and acts as its own image getter. Each image is decoded
 * from a cache file named after its source. A missing image gets a 1×1 transparent placeholder
 * while a background thread downloads it, and a finished download calls show again so the text is
 * rebuilt with the real picture. show also lays a clickable span over each image that hands the
 * file path to ImageHolder and opens ImageViewActivity.
 */
package cn.talnono.pic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import util.HttpUtil;

/**
 * 把 HTML 显示到 TextView：图片在后台下载到缓存，下载完重新显示；点图片全屏查看。
 */
public class HtmlTextLoader implements Html.ImageGetter {
    private final Activity activity;
    private final TextView textView;
    private final String html;

    public HtmlTextLoader(Activity activity, TextView textView, String html, boolean nightMode) {
        this.activity = activity;
        this.textView = textView;
        this.html = html;
        show();
    }

    private void show() {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, this, null));
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            final File file = cacheFile(span.getSource());
            // The click target covers exactly the image's character range; taps made before the
            // file exists do nothing.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (file.exists()) {
                        ImageHolder.imagePath = file.getPath();
                        activity.startActivity(new Intent(activity, ImageViewActivity.class));
                    }
                }
            }, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public Drawable getDrawable(String source) {
        File file = cacheFile(source);
        // A cached file that fails to decode is treated like a missing one and downloaded again.
        Drawable drawable = file.exists() ? Drawable.createFromPath(file.getPath()) : null;
        if (drawable == null) {
            download(source, file);
            drawable = new ColorDrawable(0);
        }
        // ColorDrawable reports -1 for its intrinsic size, so the max gives the placeholder 1×1
        // bounds; a decoded image keeps its own size.
        drawable.setBounds(0, 0, Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1));
        return drawable;
    }

    private File cacheFile(String source) {
        // The file name is the hex of the source's hash code, so the same source always maps to
        // the same file.
        return new File(activity.getCacheDir(), "html_" + Integer.toHexString(source.hashCode()));
    }

    private void download(final String source, final File file) {
        new Thread() {
            @Override
            public void run() {
                // Writing to a .part file and renaming it at the end keeps getDrawable from
                // decoding a half-written image.
                File part = new File(file.getPath() + ".part");
                try {
                    InputStream in = new URL(HttpUtil.url(source)).openStream();
                    OutputStream out = new FileOutputStream(part);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                    // show runs again on the UI thread only when the rename succeeds; an
                    // IOException deletes the partial file and leaves the placeholder in place.
                    if (part.renameTo(file)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                show();
                            }
                        });
                    }
                } catch (IOException e) {
                    part.delete();
                }
            }
        }.start();
    }
}
