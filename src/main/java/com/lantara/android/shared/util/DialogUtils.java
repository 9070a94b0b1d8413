package com.lantara.android.shared.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.R;
import com.lantara.android.shared.dialog.PriceDialog;
import com.lantara.android.shared.dialog.ProfileDialog;

/**
 * Builds and shows the common dialogs.
 */
public class DialogUtils {

    /**
     * A spinner saying "Please wait…"; the caller shows and dismisses it.
     */
    public static ProgressDialog BuildProgressDialog(Context context) {
        return BuildProgressDialog(context, context.getString(R.string.shared_please_wait));
    }

    public static ProgressDialog BuildProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }

    public static void ShowSimpleDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows a PriceDialog under the tag; its result reaches the host activity's
     * PriceDialog.Callback with that tag.
     */
    public static void ShowPriceDialog(String title, String label, int price, String currencyCode,
                                       boolean labelEditable, String tag, FragmentManager fragmentManager) {
        PriceDialog.newInstance(title, label, price, currencyCode, labelEditable).show(fragmentManager, tag);
    }

    /**
     * Shows the user's profile; with readOnly no edit action is offered.
     */
    public static void ShowProfileDialog(User user, boolean readOnly, FragmentManager fragmentManager) {
        ProfileDialog.newInstance(user, readOnly).show(fragmentManager, "profile");
    }
}
