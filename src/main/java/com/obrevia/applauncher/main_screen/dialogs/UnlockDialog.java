/*
 * Asks for the admin password, hashes it with MD5 and compares it with the stored hex hash,
 * ignoring case; on a match it dismisses itself and calls the listener. The caller sets the
 * password and listener through chained setters before show. After recreation the password comes
 * from the saved state and the listener is taken from the hosting activity, which must implement
 * UnlockDialogListener or the cast fails.
 */
package com.obrevia.applauncher.main_screen.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.obrevia.applauncher.R;
import com.obrevia.applauncher.utils.EncriptionUtils;

public class UnlockDialog extends DialogFragment {

    private String password;
    private UnlockDialogListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields set through the setters do not survive recreation, so they are restored here.
        if (savedInstanceState != null) {
            password = savedInstanceState.getString("password");
            listener = (UnlockDialogListener) getActivity();
        }
        final EditText et = new EditText(getContext());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.enter_admin_password);
        builder.setView(et);
        builder.setCancelable(true);
        // AlertDialog buttons close the dialog after the click, so after a wrong password the user
        // must long-press again to retry.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> launchOptionsDialog(et.getText().toString()));
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("password", password);
    }

    public UnlockDialog setPassword(String password) {
        this.password = password;
        return this;
    }

    public UnlockDialog setListener(UnlockDialogListener listener) {
        this.listener = listener;
        return this;
    }

    private void launchOptionsDialog(String userEnteredPass) {
        if (isPasswordCorrect(userEnteredPass)) {
            dismiss();
            if (listener != null) {
                listener.onAccessGranted();
            }
        } else {
            Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isPasswordCorrect(String userEnteredPass) {
        // getMD5 returns lowercase hex, and equalsIgnoreCase lets a stored hash in uppercase hex
        // match as well.
        return password.equalsIgnoreCase(EncriptionUtils.getMD5(userEnteredPass));
    }

    /**
     * Called only after a correct password; MainActivity responds by opening the configuration
     * screen.
     */
    public interface UnlockDialogListener {
        void onAccessGranted();
    }
}
