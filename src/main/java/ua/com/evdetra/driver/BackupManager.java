/*
 * Copies the app's default preferences and its database to two backup files in one directory, and
 * copies them back. backup() writes a snapshot of every preference as one serialized HashMap. It
 * then closes DbHelper's instance and copies the database file byte for byte. restore() runs only
 * when both backup files exist: it replaces every preference and then overwrites the database
 * file. The directory and file names are fixed in the constructor, so any instance finds the files
 * an earlier one wrote. Each call reports its outcome in a long toast and logs any exception.
 */
package ua.com.evdetra.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ua.com.evdetra.driver.common.Log;

/**
 * Saves the default settings and the gpstaxi database to the app's external files directory (its
 * files directory when there is none) and puts them back. The outcome is shown as a toast.
 */
public class BackupManager {
    private final Context ctx;
    private final File prefsFile;
    private final File dbFile;

    public BackupManager(Context ctx) {
        this.ctx = ctx;
        // getExternalFilesDir returns null when shared storage is not available, and the internal
        // files directory is used instead. A restore finds a backup only if it picks the same
        // directory that backup() used.
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null)
            dir = ctx.getFilesDir();
        prefsFile = new File(dir, "preferences.bak");
        dbFile = new File(dir, DbHelper.DB_NAME + ".bak");
    }

    public void backup() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(prefsFile));
            // getAll's map is copied into a HashMap, which is Serializable, so writeObject can
            // store it. The values keep their boxed types, which restore() uses to choose the
            // matching editor call.
            out.writeObject(new HashMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(ctx).getAll()));
            out.close();
            // Closing flushes the whole database into its file; the next getInstance call reopens it.
            DbHelper.closeInstance(ctx);
            copy(ctx.getDatabasePath(DbHelper.DB_NAME), dbFile);
            // The toast names the directory holding the backups, taken as the parent of the
            // database backup file.
            Toast.makeText(ctx, ctx.getString(R.string.backup_done) + ": " + dbFile.getParent(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(ctx, e);
            Toast.makeText(ctx, R.string.backup_error, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("unchecked")
    public void restore() {
        // Both files are checked before anything changes, so if either one is missing, neither the
        // preferences nor the database are touched.
        if (!prefsFile.exists() || !dbFile.exists()) {
            Toast.makeText(ctx, R.string.backup_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(prefsFile));
            // The cast is unchecked, hence the annotation on the method. A file that does not hold
            // a map fails here and ends in the error toast.
            Map<String, Object> values = (Map<String, Object>) in.readObject();
            in.close();
            // clear() in the same editor drops every current key, so after the commit only the
            // backed-up keys remain. A value of any type not listed below is skipped.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) editor.putString(entry.getKey(), (String) value);
                else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
                else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
                else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) value);
            }
            // commit() writes synchronously, so the preferences are on disk before the database
            // file is replaced.
            editor.commit();
            // As in backup(), the database is closed before its file is overwritten, so the next
            // DbHelper.getInstance opens the restored copy.
            DbHelper.closeInstance(ctx);
            File db = ctx.getDatabasePath(DbHelper.DB_NAME);
            copy(dbFile, db);
            // Journal files left by the replaced database would be applied to the restored one.
            new File(db.getPath() + "-wal").delete();
            new File(db.getPath() + "-shm").delete();
            new File(db.getPath() + "-journal").delete();
            Toast.makeText(ctx, R.string.restore_done, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(ctx, e);
            Toast.makeText(ctx, R.string.restore_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Streams the whole file in 8 KB chunks. The target is created, or truncated if it already
     * exists.
     */
    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0)
            out.write(buffer, 0, len);
        out.close();
        in.close();
    }
}
