/*
 * Stores the User as JSON in the argument bundle in newInstance, and onCreateDialog parses it
 * back, fills the name and photo views and builds an AlertDialog from them. Because the bundle
 * survives the fragment being re-created, the dialog is rebuilt from it and keeps no fields.
 * onCreateDialog reads getArguments() without a null check, so the dialog must be created through
 * newInstance.
 */
package com.lantara.android.shared.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.R;

/**
 * A user's photo and name. Unless read-only, and when the host activity implements Callback, it
 * offers to edit the profile.
 */
public class ProfileDialog extends DialogFragment {

    public interface Callback {
        void onEditProfile();
    }

    private static final String ARG_USER = "user";
    private static final String ARG_READ_ONLY = "readOnly";

    public static ProfileDialog newInstance(User user, boolean readOnly) {
        Bundle args = new Bundle();
        args.putString(ARG_USER, new Gson().toJson(user));
        args.putBoolean(ARG_READ_ONLY, readOnly);
        ProfileDialog dialog = new ProfileDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        User user = new Gson().fromJson(getArguments().getString(ARG_USER), User.class);
        // The null root is fine because setView below attaches the inflated layout to the dialog.
        View view = getActivity().getLayoutInflater().inflate(R.layout.shared_dialog_profile, null);
        ((TextView) view.findViewById(R.id.shared_profile_name)).setText(
                getString(R.string.shared_full_name, user.getFirstName(), user.getLastName()));
        ImageView photoView = (ImageView) view.findViewById(R.id.shared_profile_photo);
        // The default icon is set first so a user without a photo still shows it; Glide's
        // placeholder and error keep that icon while loading and when the download fails.
        photoView.setImageResource(R.drawable.shared_ic_profile);
        if (!TextUtils.isEmpty(user.getPhoto())) {
            Glide.with(this).load(user.getPhoto())
                    .apply(new RequestOptions().placeholder(R.drawable.shared_ic_profile).error(R.drawable.shared_ic_profile))
                    .into(photoView);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(R.string.shared_close, null);
        // Without this check only Close is offered; the cast in onClick depends on the host
        // activity implementing Callback, as tested here.
        if (!getArguments().getBoolean(ARG_READ_ONLY) && getActivity() instanceof Callback) {
            builder.setPositiveButton(R.string.shared_edit_profile, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Callback) getActivity()).onEditProfile();
                }
            });
        }
        // The Close button has a null listener, so it only dismisses the dialog.
        return builder.create();
    }
}
