/*
 * Does all its work in onCreate: it builds the apk address from AppPrefs.UPLOAD_URL and the
 * app_name extra and passes it, with this activity, to Settings.downloadFile.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.os.Bundle;

import ua.com.evdetra.driver.common.AppPrefs;

/**
 * Started by Start when the server reports another version: downloads that version's apk
 * (extra "app_name", the version with '_' for '.') and hands it to the system installer.
 */
public class Upload extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.downloadFile(this, AppPrefs.UPLOAD_URL + getIntent().getStringExtra("app_name") + ".apk");
    }
}
