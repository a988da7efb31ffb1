// Stand-in for the Google Play services OSS licences screen (not served by any registry here): a plain titled screen.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public final class OssLicensesMenuActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        setTitle(title != null ? title : "Open source licenses");
    }
}
