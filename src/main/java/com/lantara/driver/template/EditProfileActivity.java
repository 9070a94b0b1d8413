/*
 * Lets the signed-in user edit their name, email, phone and profile photo. onPostCreate loads the
 * stored user, and updateUI fills the fields from it. The save button compares each field with
 * that user, sets the changed ones on it and sends one update request, closing the screen on
 * success. A photo comes from the camera or the gallery and passes through mUri and mFile into
 * onActivityResult. There it is compressed and uploaded, and then the user is fetched again and
 * stored. Each server call first passes SessionUtils.validateSession and is tagged with the
 * activity, so onDestroy can cancel it.
 */
package com.lantara.driver.template;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.ImageUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.shared.widget.LantaraCountryButton;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.lantara.driver.template.utils.DriverError;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.IOException;

public class EditProfileActivity extends LantaraActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener, View.OnTouchListener, LantaraCountryButton.Callback {
    public static final String TAG = LogUtils.makeLogTag(EditProfileActivity.class);

    private CircleImageView mProfileView;
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mEmailView;
    private LantaraPhoneNumberView mPhoneView;

    /**
     * The stored user read in onPostCreate. The save path edits this same object in place before
     * sending it.
     */
    private User mUser;
    /**
     * mUri and mFile describe the current photo. captureImage sets them before the camera starts,
     * and a gallery result sets them in onActivityResult. The upload reads mFile, and
     * cleanUpTempFile passes mFile to ImageUtils for deletion.
     */
    private Uri mUri;
    private File mFile;
    /**
     * Created by each save or upload. After a successful upload it stays open through
     * doRefreshUser, which dismisses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set by the save path when any field differs from the stored user. Being a field rather than
     * a local, it keeps its value across save attempts.
     */
    private boolean profileChanged = false;
    /**
     * The watcher currently attached to the phone field, kept so onCountrySelected can remove it
     * before attaching the next one.
     */
    private PhoneNumberFormattingTextWatcher mPhoneFormatter;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 0;

    /**
     * After the normal back handling, asks ImageUtils to delete the temp photo file, so an image
     * that was picked or captured but not uploaded is cleaned up.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cleanUpTempFile();
    }

    /**
     * The text fields start non-focusable (see onCreate), so none takes focus on entry. The first
     * touch on a field makes it focusable, and returning false lets the field still handle that
     * same touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //Allow typing on the EditText fields
        int id = v.getId();
        if (id == R.id.et_edit_profile_first_name_value) {
            mFirstNameView.setFocusableInTouchMode(true);
        } else if (id == R.id.et_edit_profile_last_name_value) {
            mLastNameView.setFocusableInTouchMode(true);
        } else if (id == R.id.et_edit_profile_email_value) {
            mEmailView.setFocusableInTouchMode(true);
        } else if (id == R.id.dr_edit_profile_phone_number_view){
            mPhoneView.setFocusableInTouchMode(true);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fl_edit_profile_photo_container) {
            showPhotoOptions();
        } else if (id == R.id.b_edit_profile_save) {
            // user and mUser are the same object, so each setter below changes the loaded user in
            // place. Each comparison checks a field that no setter has touched yet.
            User user = mUser;
            String firstName = "";
            String lastNameEdit = "";
            String emailEdit = "";
            Phonenumber.PhoneNumber phoneNumber = null;
            String phoneNumberString = "";


            // An empty field stays "" and so fails the checks below, which leaves the stored value
            // unchanged.
            if (mFirstNameView.length() > 0) {
                firstName = mFirstNameView.getText().toString();
            }
            if (mLastNameView.length() > 0) {
                lastNameEdit = mLastNameView.getText().toString();
            }
            if (mEmailView.length() > 0) {
                emailEdit = mEmailView.getText().toString();
            }

            if (mPhoneView.getPhone().length() > 0){
                // The digits are parsed with the region chosen on the country button, then
                // formatted back to a string for comparison and storage.
                phoneNumber = AccountUtils.createPhoneNumber(mPhoneView.getPhone(), mPhoneView.mCountryButton.getISO());
                phoneNumberString =  AccountUtils.formatPhoneNumber(phoneNumber);
            }

            // A name is taken only if it has at least three characters. For example, "Al" is
            // ignored without a message, while "Ann" is set if it differs from the stored name.
            if (firstName.length() > 2 && !firstName.equals(mUser.getFirstName())) {
                user.setFirstName(firstName);
                profileChanged = true;
            }
            if (lastNameEdit.length() > 2 && !lastNameEdit.equals(mUser.getLastName())) {
                user.setLastName(lastNameEdit);
                profileChanged = true;
            }
            // An email that fails validation is ignored without a message, as are the short names
            // above.
            if (AccountUtils.isEmailValid(emailEdit) && !emailEdit.equals(mUser.getEmail())) {
                user.setEmail(emailEdit);
                profileChanged = true;
            }
            // Unlike the other fields, an empty or invalid phone stops the whole save with a
            // message, even if a name or email was set above.
            if (phoneNumber == null || !AccountUtils.isPhoneValid(phoneNumber)){
                Toast.makeText(this, getString(R.string.invalid_phone_number), Toast.LENGTH_SHORT).show();
                return;
            }
            // This compares the formatted string, so any formatting difference from the stored
            // value counts as a change, as does a phone where the stored user has none.
            if (!phoneNumberString.equals(mUser.getPhone())) {
                user.setPhone(phoneNumberString);
                profileChanged = true;
            }

            // One update request carries all changed fields together.
            if (profileChanged) {
                doEditProfile(user);
            } else {
                Toast.makeText(this, getString(R.string.no_changes_made), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The isFinishing check keeps the dialog from being shown on an activity that is closing.
     */
    private void showPhotoOptions(){
        final String [] photoOptions = getResources().getStringArray(R.array.photo_options);
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_photo_method))
                    .setItems(photoOptions, mPhotoOptionsDialogCallback)
                    .show();
        }
    }

    /**
     * Item 0 of photo_options goes to the camera through the permission check, and item 1 opens
     * the gallery picker. Any other index does nothing.
     */
    private DialogInterface.OnClickListener mPhotoOptionsDialogCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                checkCameraPermission();
            } else if (which == 1) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                // 2001: request code for picking an image from the gallery
                startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_picture)),
                        2001);
            }
        }
    };

    /**
     * Runs only if some app can handle the capture intent. Otherwise nothing happens and no file
     * is created.
     */
    private void captureImage(){
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                mFile = ImageUtils.createImageFile(this);
            } catch (IOException e){
                e.printStackTrace();
                // No file from an earlier pick is reused; the user is told the photo failed.
                mFile = null;
                Toast.makeText(this, getString(R.string.shared_error_unknown), Toast.LENGTH_SHORT).show();
            }
            if (mFile != null){
                // The camera app writes to this content URI, which is shared through the app's
                // FileProvider under the authority packageName + ".fileprovider". mUri and mFile
                // must stay set until onActivityResult reads them.
                mUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", mFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                // Before API 21 the write grant is attached through ClipData plus the write flag,
                // so the camera app may write to the URI.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    pictureIntent.setClipData(ClipData.newUri(getContentResolver(), "photo", mUri));
                    pictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // 2000: request code for taking a photo with the camera
                startActivityForResult(pictureIntent, 2000);
            }
        }

    }

    /**
     * Only binds views and listeners here. The user data is loaded later, in onPostCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        mProfileView = findViewById(R.id.iv_edit_profile_photo);
        mFirstNameView = findViewById(R.id.et_edit_profile_first_name_value);
        // Each field starts non-focusable, and onTouch turns focus on for the field that is
        // touched.
        mFirstNameView.setFocusable(false);
        mFirstNameView.setOnTouchListener(this);
        mLastNameView = findViewById(R.id.et_edit_profile_last_name_value);
        mLastNameView.setFocusable(false);
        mLastNameView.setOnTouchListener(this);
        mEmailView = findViewById(R.id.et_edit_profile_email_value);
        mEmailView.setFocusable(false);
        mEmailView.setOnTouchListener(this);
        mPhoneView = findViewById(R.id.dr_edit_profile_phone_number_view);
        mPhoneView.setFocusable(false);
        mPhoneView.setOnTouchListener(this);

        Button btnEditProfileSave = findViewById(R.id.b_edit_profile_save);
        btnEditProfileSave.setOnClickListener(this);

        FrameLayout layoutEditProfilePhotoContainer = findViewById(R.id.fl_edit_profile_photo_container);
        layoutEditProfilePhotoContainer.setOnClickListener(this);

        setToolbarBack();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loaded after onCreate has bound the views, because updateUI writes into them.
        mUser = UserUtils.getUser(this);
        updateUI();
    }

    private void updateUI(){
        // Glide shows the default profile drawable while loading and if loading fails. With no
        // photo URL, the view keeps its layout image.
        if (!TextUtils.isEmpty(mUser.getPhoto())){
            Glide.with(this).load(mUser.getPhoto())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_profile_big)
                            .error(R.drawable.ic_profile_big)).into(mProfileView);
        }
        String mUserFirstName = mUser.getFirstName();
        if (mUserFirstName != null){
            // Text is set only when it differs, so an equal value leaves the field untouched.
            if (!mFirstNameView.getText().toString().contentEquals(mUserFirstName)){
                mFirstNameView.setText(mUserFirstName);
            }
        }
        String mUserLastName = mUser.getLastName();
        if (mUserLastName != null){
            if (!mLastNameView.getText().toString().contentEquals(mUserLastName)){
                mLastNameView.setText(mUserLastName);
            }
        }
        String mUserEmail = mUser.getEmail();
        if (mUserEmail != null){
            if (!mEmailView.getText().toString().contentEquals(mUserEmail)){
                mEmailView.setText(mUserEmail);
            }
        }
        String mUserPhone = mUser.getPhoneFormatted();
        if (!TextUtils.isEmpty(mUserPhone)){
            mPhoneView.mEditText.setText(mUserPhone);
        }
        String mUserPhoneCode = mUser.getPhoneCountryCode();
        // Sets the country button from the stored code. onClick later reads it back through getISO
        // to parse the phone.
        mPhoneView.mCountryButton.setLocale(mUserPhoneCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Camera (2000) and gallery (2001) results share one path. For the camera, mUri and mFile
        // were set in captureImage before launch. For the gallery, they come from the returned
        // data.
        if (requestCode == 2000 ||
                requestCode == 2001) {
            if (resultCode == RESULT_OK) {
                if (requestCode == 2001 && data != null) {
                    mUri = data.getData();
                    mFile = ImageUtils.writeUriToFile(this, mUri);
                }

                // A cancelled result, or a gallery item that ImageUtils could not write to a file,
                // skips the upload.
                if (mUri != null && mFile != null) {
                    mFile = ImageUtils.compressImageFile(mFile);
                    mProfileView.setImageBitmap(ImageUtils.getThumbnailFromFile(mFile));
                    // The upload is posted to the main thread's queue, so it starts after
                    // onActivityResult has returned rather than inside it.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            doUploadProfilePhoto();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a progress dialog that stays up through doRefreshUser on success. Only the error path
     * dismisses it here.
     */
    private void doUploadProfilePhoto(){
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        // For example, a user with id 42 uploads as profileimage-42.jpg.
        final String filename = "profileimage-" + mUser.getId() + ".jpg";

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(EditProfileActivity.this).BuildUpdateUserPhotoRequest(
                                SessionUtils.getAccessToken(EditProfileActivity.this), filename, mFile,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        // No toast or follow-up work once the activity is
                                        // finishing.
                                        if (!isFinishing()){
                                            Toast.makeText(EditProfileActivity.this, getString(R.string.photo_added),
                                                    Toast.LENGTH_SHORT).show();
                                            // On success the temp file is deleted, and the user is
                                            // fetched again so the stored user is replaced with
                                            // the server's copy.
                                            cleanUpTempFile();
                                            doRefreshUser();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()){
                                            mProgressDialog.dismiss();
                                            ErrorHelper.handleError(EditProfileActivity.this, error, new DriverError());
                                            // The thumbnail shown in onActivityResult is replaced
                                            // with the default drawable, because the upload
                                            // failed.
                                            mProfileView.setImageResource(R.drawable.ic_profile_big);
                                        }
                                    }
                                }).setTag(EditProfileActivity.this));
            }
        });
    }

    private void cleanUpTempFile(){
        ImageUtils.deleteTempImage(mFile);
    }

    /**
     * Reuses the progress dialog opened by doUploadProfilePhoto and dismisses it on both outcomes.
     * The fetched user is stored through UserUtils, while mUser keeps the object loaded earlier.
     */
    private void doRefreshUser(){
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(EditProfileActivity.this).BuildGetUserPrivateProfileRequest(
                                SessionUtils.getAccessToken(EditProfileActivity.this),
                                new Response.Listener<User>() {
                                    @Override
                                    public void onResponse(User response) {
                                        mProgressDialog.dismiss();
                                        UserUtils.setUser(EditProfileActivity.this, response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        mProgressDialog.dismiss();
                                        ErrorHelper.handleError(EditProfileActivity.this, error, new DriverError());
                                    }
                                }).setTag(EditProfileActivity.this));
            }
        });
    }

    /**
     * Sends the edited user. On success the server's copy is stored, a message is shown and the
     * screen closes. On error the screen stays open with the edits still in the fields.
     */
    private void doEditProfile(final User user){
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(EditProfileActivity.this).BuildUpdateUserRequest(
                                SessionUtils.getAccessToken(EditProfileActivity.this), user,
                                new Response.Listener<User>() {
                                    @Override
                                    public void onResponse(User response) {
                                        mProgressDialog.dismiss();
                                        UserUtils.setUser(EditProfileActivity.this, response);
                                        Toast.makeText(EditProfileActivity.this, getString(R.string.profile_saved),
                                                Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        mProgressDialog.dismiss();
                                        ErrorHelper.handleError(EditProfileActivity.this, error, new DriverError());
                                    }
                                }).setTag(EditProfileActivity.this));
            }
        });
    }


    /**
     * Capture starts only once CAMERA is granted: directly if it already is, otherwise through
     * onRequestPermissionsResult.
     */
    private void checkCameraPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.camera_requested))
                        .setMessage(getString(R.string.dr_permission_camera_rational))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(EditProfileActivity.this,
                                        new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
                            }
                        })
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA);
            }
        } else {
            // Permission has already been granted
            captureImage();
        }
    }


    // Permission for the camera has been granted or denied.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (permissions.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Permission has been granted
                    captureImage();
                } else {
                    //Permission was denied
                    Toast.makeText(this, getString(R.string.dr_permission_camera_profile_denied), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every request here is tagged with this activity, so destroying cancels them, and Volley
        // then calls neither of their listeners.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }

    @Override
    public void onCountrySelected(String CC) {
        // The formatter that takes a country code exists only from API 21. Older versions format
        // for the device's default country. The earlier country's formatter is removed first.
        mPhoneView.mEditText.removeTextChangedListener(mPhoneFormatter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mPhoneFormatter = new PhoneNumberFormattingTextWatcher(CC);
        } else {
            mPhoneFormatter = new PhoneNumberFormattingTextWatcher();
        }
        mPhoneView.mEditText.addTextChangedListener(mPhoneFormatter);

        // The hint shows the library's example number for the region, formatted as it would be
        // typed. No hint is set for an empty code or for a region without an example.
        Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().getExampleNumber(CC);
        if (phoneNumber != null && phoneNumber.hasNationalNumber() && !TextUtils.isEmpty(CC)){
            mPhoneView.mEditText.setHint(PhoneNumberUtil.getInstance().formatInOriginalFormat(phoneNumber, CC));
        }
        // Setting the same text again runs it through the newly attached formatter, so digits
        // already entered are reformatted for the new country.
        if (!TextUtils.isEmpty(mPhoneView.mEditText.getText().toString())){
            mPhoneView.mEditText.setText(mPhoneView.mEditText.getText().toString());
        }
    }

    /**
     * Required by LantaraCountryButton.Callback. This screen takes no action on it.
     */
    @Override
    public void onPhoneNumberRetrieved(String phone) {

    }
}
