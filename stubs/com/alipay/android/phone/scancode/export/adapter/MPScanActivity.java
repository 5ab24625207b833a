// Stand-in for the unserved mPaaS scan screen (com.alipay.android.phone.scancode.export.adapter): there is no
// camera decoder here, so the code's text is typed or pasted into a field and confirmed; submit(text) does
// the same from code. Needs a manifest entry.
package com.alipay.android.phone.scancode.export.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MPScanActivity extends Activity {
    public static final String EXTRA_SCAN_TYPE = "scanType";
    private boolean delivered;
    private EditText codeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        codeText = new EditText(this);
        codeText.setHint(getIntent().getStringExtra(EXTRA_SCAN_TYPE));
        root.addView(codeText);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> submit(codeText.getText().toString()));
        root.addView(ok);
        setContentView(root);
    }

    /** Delivers text as the scanned code and closes the screen. */
    public void submit(String text) {
        if (delivered || text == null || text.isEmpty()) {
            return;
        }
        delivered = true;
        MPScan.deliver(true, new Intent(Intent.ACTION_VIEW, Uri.parse(text.trim())));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!delivered) {
            delivered = true;
            MPScan.deliver(false, null);
        }
    }
}
