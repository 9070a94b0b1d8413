/*
 * newInstance puts the email in the argument bundle, and onCreateDialog prefills the field with
 * it. The positive button hands the edited text to the host activity's Callback. There is no
 * instanceof check, so the host activity must implement Callback, or the click throws
 * ClassCastException.
 */
package com.lantara.android.shared.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.lantara.android.shared.R;

/**
 * Asks for the email to send a password reset to, and hands it to the host activity's Callback.
 */
public class ResetPasswordDialog extends DialogFragment {

    public interface Callback {
        void onResetPassword(String email);
    }

    private static final String ARG_EMAIL = "email";

    public static ResetPasswordDialog newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        ResetPasswordDialog dialog = new ResetPasswordDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.shared_dialog_reset_password, null);
        // This is final so the anonymous click listener can read the field's text when the button
        // is pressed.
        final EditText emailView = (EditText) view.findViewById(R.id.shared_reset_password_email);
        emailView.setText(getArguments().getString(ARG_EMAIL));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.shared_reset_password)
                .setView(view)
                .setPositiveButton(R.string.shared_reset_password, new DialogInterface.OnClickListener() {
                    // Leading and trailing spaces are trimmed. An empty field is passed on as an
                    // empty string, because nothing here validates it.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Callback) getActivity()).onResetPassword(emailView.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
