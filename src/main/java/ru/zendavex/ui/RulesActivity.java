/*
 * Shows the rules page, an HTML asset, in a WebView. The asset is rules_<language>.html, using the
 * current locale's language when LPApplication.supportedLanguages lists it and en otherwise. The
 * file is read fully into memory and passed to loadDataWithBaseURL. Back and the toolbar up arrow
 * leave with a reverse slide animation.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gamemeet.datingapp.best.date.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import ru.zendavex.app.LPApplication;

public class RulesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_rules);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();

        ml.setMargins(0, LPApplication.getStatusBarHeight(this), 0, 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.str_create_rules);

        WebView wv = (WebView) findViewById(R.id.txt_rules);
        InputStream inputStream = null;
        String text;
        try {
            String fileLang = "en";
            // A locale language that supportedLanguages does not list leaves the name at
            // rules_en.html.
            List<String> languages = Arrays.asList(LPApplication.supportedLanguages);
            if (languages.contains(LPApplication.locale.getLanguage())) {
                fileLang = LPApplication.locale.getLanguage();
            }

            inputStream = getAssets().open("rules_" + fileLang + ".html");

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1, then decodes all bytes at once with
            // the platform default charset, while the WebView is told the data is utf-8.
            byte[] buff = new byte[4096];
            int length;
            while ((length = inputStream.read(buff)) != -1) {
                out.write(buff, 0, length);
            }
            text = new String(out.toByteArray());

            wv.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

        } catch (IOException e) {
            // On a missing asset or a read error, the trace is printed and the WebView stays
            // empty.
            e.printStackTrace();
        } finally {
            // Closed in finally, so the stream is released whether or not reading failed; a
            // failing close is only printed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        RulesActivity.this.overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
