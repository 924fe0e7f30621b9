/*
 * Shows an untitled dialog-style screen whose about text is built from an HTML string with
 * attribution links.
 */
package com.welberel.justwalking;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call must come before setContentView, because a window feature can't be requested
        // once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);
        TextView about = findViewById(R.id.about);

        // add a little flair
        about.setText(HtmlCompat.fromHtml(
                "<div>Icons from <a href='https://www.flaticon.com/' title='Flaticon'>FlatIcon</a> is licensed as " +
                        "<a href='http://creativecommons.org/licenses/by/3.0/' title='Creative Commons BY 3.0' target='_blank'>" +
                        "CC 3.0 BY</a>.</div>This app was created by <a href='http://walkdev.example'>WalkDev.example</a>.",
                HtmlCompat.FROM_HTML_MODE_LEGACY
        ));
        // Without LinkMovementMethod, the anchors from fromHtml show as styled text but do nothing
        // when tapped.
        about.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
