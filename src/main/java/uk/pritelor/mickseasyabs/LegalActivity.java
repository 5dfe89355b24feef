/*
 * Shows one of four bundled HTML pages, chosen by the "page" extra, in a WebView with script, file
 * and content access turned off, below a back button. Any other page value, or a failure to read
 * the asset, closes the activity at once. Link clicks never navigate inside the view: https and
 * mailto links go to other apps and other schemes are ignored.
 */
package uk.pritelor.mickseasyabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LegalActivity extends Activity {
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String page = getIntent().getStringExtra("page");
        // The allowlist stops the extra from selecting any other asset path. A missing extra is
        // rejected too, since contains(null) is false here.
        if (!Arrays.asList("privacy", "imprint", "terms", "licenses").contains(page)) { finish(); return; }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 24, 16, 16);
        Button close = new Button(this);
        close.setText("Zurück");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.setWebViewClient(new WebViewClient() {
            // Returning true for every URL keeps the WebView on the loaded page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                if ("https".equals(scheme) || "mailto".equals(scheme)) {
                    // Failures such as no app being able to open the link are swallowed.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) { }
                }
                return true;
            }
        });
        // Height 0 with weight 1 lets the WebView fill all space below the button.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Padding is recomputed from the system window insets so content clears the status and
        // navigation bars; requestApplyInsets after setContentView triggers the first pass.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(16, insets.getSystemWindowInsetTop() + 16, 16,
                    insets.getSystemWindowInsetBottom() + 16);
            return insets;
        });
        setContentView(root);
        root.requestApplyInsets();
        // The asset is read whole and decoded as UTF-8; loading it with a base URL lets relative
        // links resolve to absolute ones.
        try (InputStream input = getAssets().open("legal/" + page + ".html")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            web.loadDataWithBaseURL("https://www.vendor.example/player/",
                    new String(output.toByteArray(), StandardCharsets.UTF_8), "text/html", "UTF-8", null);
        } catch (Exception error) { finish(); }
    }
}
