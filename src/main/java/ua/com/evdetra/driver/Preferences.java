/*
 * Settings screen built from the preferences XML, with three entries wired to custom click
 * handling. One opens a ColorPickerDialog seeded with the stored color, and this activity receives
 * the picked color through colorChanged, which writes it back. The other two run backup and
 * restore through BackupManager.
 */
package ua.com.evdetra.driver;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ua.com.evdetra.driver.common.ColorPickerDialog;
import ua.com.evdetra.driver.common.ExtPreferences;
import ua.com.evdetra.driver.common.Log;

public class Preferences extends PreferenceActivity implements ColorPickerDialog.OnColorChangedListener {
    ColorPickerDialog colorPickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // When nothing is stored, the seed is #00CC00; Color.parseColor adds full alpha, giving
        // 0xFF00CC00.
        Preference ValuesColors = findPreference("ValuesColorPref");
        ValuesColors.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                colorPickerDialog = new ColorPickerDialog(Preferences.this, Preferences.this,
                        ExtPreferences.parseInt(PreferenceManager.getDefaultSharedPreferences(getBaseContext()), "ValuesColorPref", Color.parseColor("#00CC00")));
                colorPickerDialog.show();
                // Returning true marks the click as handled, so no default preference action
                // follows.
                return true;
            }
        });
        
        Preference BackupPreferences = findPreference("BackupPref");
        BackupPreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // A new BackupManager is made on each click, with this activity as its context;
                // restore below follows the same pattern.
                BackupManager bkp = new BackupManager(Preferences.this);
                bkp.backup();
                return true;
            }
        });

        Preference RestorePreferences = findPreference("RestorePref");
        RestorePreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                BackupManager bkp = new BackupManager(Preferences.this);
                bkp.restore();
                return true;
            }
        });
    }

    /**
     * Stores the picked int as a decimal string, so opaque green 0xFF00CC00 is saved as
     * "-16724992". commit writes synchronously, and a failure is only logged.
     */
    public void colorChanged(int color) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            settings.edit().putString("ValuesColorPref", Integer.toString(color)).commit();
        } catch (Exception e) {
            Log.e(this, e);
        }
    }

}
