/*
 * Connects a dialog button to the owning Start activity, reading and clearing its package-visible
 * errorID and errorText fields to choose between starting CreateKey and ending the process.
 */
package ua.com.evdetra.driver;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

// Обработчик кнопки диалога ошибки:
// при ошибках 510/403 переход к созданию ключа, иначе выход из приложения
class StartErrorDialogListener implements View.OnClickListener {
    final Dialog dialog;
    final Start owner;

    StartErrorDialogListener(Start owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Requires errorID to be non-null; the comparison is exact, so only these two strings lead
        // to CreateKey.
        if (owner.errorID.equals("ОШИБКА 510")||owner.errorID.equals("ОШИБКА 403")) {
            Intent intent = new Intent();
            intent.setClass(owner, CreateKey.class);
            owner.startActivity(intent);
            owner.finish();
        } else {
            owner.errorID = null;
            owner.errorText = null;
            System.exit(0);
            owner.finish();
        }
    }
}
