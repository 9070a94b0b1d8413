/*
 * Collects a new vehicle's details and an optional photo, then creates the vehicle on the server
 * and uploads the photo. Year, color, type and seats come from picker dialogs rather than typing,
 * and the keyboard's Next action chains license, year, color and type. Submit checks the form and,
 * after a session check, queues a create request. Its success stores the new id as the selected
 * vehicle, then either finishes or goes on to the photo upload. mFile and vehicleID carry state
 * between these steps and across recreation, so a failed upload can be retried from submit without
 * creating the vehicle a second time.
 */
package com.lantara.driver.template.vehicles.addVehicle;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.dialog.NumberPickerDialog;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.ImageUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.driver.template.LantaraActivity;
import com.lantara.driver.template.R;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.PrefUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class AddVehicleActivity extends LantaraActivity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, View.OnFocusChangeListener {

    public static final String TAG = LogUtils.makeLogTag(AddVehicleActivity.class);

    /**
     * Bundle key for vehicleID in onSaveInstanceState and onRestoreInstanceState.
     */
    private final String EXTRA_VEHICLEID = "vehicleID";

    /**
     * Matched only in onRequestPermissionsResult. It is separate from the 2000 and 2001 codes that
     * onActivityResult handles.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 0;

    /**
     * Make, model and license are typed. Year, color, type and seats are made non-focusable in
     * onCreate and are filled only by their dialogs.
     */
    private EditText mMakeView;
    private EditText mModelView;
    private EditText mLicenseView;
    private EditText mYearView;
    private EditText mColorView;
    private EditText mVehicleTypeView;
    private EditText mSeatsView;
    private CheckBox mLuxuryView;
    private CheckBox mTaxiView;
    private CheckBox mWheelchairView;

    /**
     * Shows the chosen photo's thumbnail. It is hidden when a capture or pick yields no usable URI
     * and file.
     */
    private CircleImageView mPhotoView;

    /**
     * Built in doAddVehicle and kept as a field so the session callback can send it once the
     * session is valid.
     */
    private Vehicle mVehicle;

    /**
     * The chosen photo. mFile is the file that gets uploaded, and whether it is null decides if a
     * successful create is followed by an upload.
     */
    private Uri mUri;
    private File mFile;
    /**
     * The camera's output while a capture is open. It becomes mUri and mFile only when the capture
     * succeeds, so a cancelled one leaves the photo chosen before.
     */
    private Uri mCaptureUri;
    private File mCaptureFile;

    /**
     * Created and shown only in doAddVehicle. doUploadVehiclePhoto never creates or shows one; it
     * passes on and dismisses whatever this field holds.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Set only when the create succeeded while a photo was pending. Together with a non-null mFile
     * it makes submit skip creation and only upload.
     */
    private String vehicleID;

    /**
     * Reloaded each time the color dialog opens, so mColorsDialogCallback indexes the same list
     * that was shown.
     */
    private String[] mColorsArray;
    /**
     * Filled once in onCreate. Index 0 is the newest year.
     */
    private String[] years = new String[30];
    private String[] mVehicleTypesArray;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cleanUpTempFile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);

        // The photo card and the submit button both route to onClick(View) on this activity.
        CardView mPhotoBtnView = (CardView) findViewById(R.id.add_vehicle_cardview_photo);
        mPhotoBtnView.setOnClickListener(this);

        Button mSubmitBtnView = (Button) findViewById(R.id.add_vehicle_button_submit);
        mSubmitBtnView.setOnClickListener(this);

        mMakeView = (EditText) findViewById(R.id.et_add_vehicle_make);
        mModelView = (EditText) findViewById(R.id.et_add_vehicle_model);
        mLicenseView = (EditText) findViewById(R.id.et_add_vehicle_license);
        // Next on the license field opens the year dialog instead of moving focus, starting the
        // license, year, color, type chain.
        mLicenseView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    showYearDialog();
                    return true;
                }
                return false;
            }
        });

        mPhotoView = (CircleImageView) findViewById(R.id.iv_add_vehicle_photo);

        mYearView = (EditText) findViewById(R.id.tv_add_vehicle_year);
        // Not focusable, so a tap does not raise the keyboard. A value chosen in the dialog later
        // makes the field focusable in touch mode, which lets its Next action fire.
        mYearView.setFocusable(false);
        mYearView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every action consumes the whole gesture, so each tap opens
                // the dialog once, on ACTION_UP.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        showYearDialog();
                        break;
                }
                return true;
            }
        });
        // Only reachable after a year was chosen, because the year callback is what gives this
        // field focus.
        mYearView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    showColorDialog();
                    return true;
                }
                return false;
            }
        });


        mColorView = (EditText) findViewById(R.id.tv_add_vehicle_color);
        mColorView.setFocusable(false);
        mColorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        showColorDialog();
                        break;
                }
                return true;
            }
        });
        mColorView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    showVehicleTypeDialog();
                    return true;
                }
                return false;
            }
        });

        // Loaded once, unlike the colors. The type field has no Next listener, so the chain ends
        // there and seats is reached only by tapping.
        mVehicleTypesArray = getResources().getStringArray(R.array.dr_vehicle_types);
        mVehicleTypeView = (EditText) findViewById(R.id.tv_add_vehicle_type);
        mVehicleTypeView.setFocusable(false);
        mVehicleTypeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        showVehicleTypeDialog();
                        break;
                }
                return true;
            }
        });

        mSeatsView = (EditText) findViewById(R.id.tv_add_vehicle_seats);
        mSeatsView.setFocusable(false);
        mSeatsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        showSelectSeatsDialog();
                        break;
                }
                return true;
            }
        });

        // Optional flags. They are read only in doAddVehicle and are not checked by verifyValues.
        mLuxuryView = (CheckBox) findViewById(R.id.add_vehicle_checkbox_luxury);
        mTaxiView = (CheckBox) findViewById(R.id.add_vehicle_checkbox_taxi);
        mWheelchairView = (CheckBox) findViewById(R.id.add_vehicle_checkbox_wheelchair);


        // With the current year Y, years[0] is Y+1 and years[29] is Y+1-29 = Y-28, newest first.
        int minimumYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        for (int i = 0; i < 30; i++) {
            years[i] = String.valueOf(minimumYear - i);
        }

        setToolbarBack();
    }

    private void showSelectSeatsDialog() {
        // NumberPickerDialog is given 1 and 8. onSubmit writes the picked number as plain digits,
        // which verifyValues later parses with Integer.valueOf.
        NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(this, getString(R.string.select_seats), 1, 8, new NumberPickerDialog.Callback() {

            @Override
            public void onSubmit(int numberPicked) {
                mSeatsView.setFocusableInTouchMode(true);
                mSeatsView.requestFocus();
                // Clearing and then appending leaves the cursor after the new text. The color,
                // year and type callbacks follow the same pattern.
                mSeatsView.setText("");
                mSeatsView.append(String.valueOf(numberPicked));
            }

        });
        numberPickerDialog.show();
    }

    @Override
    public void onClick(View target) {
        switch (target.getId()) {
            case R.id.add_vehicle_cardview_photo:
                showPhotoOptions();
                break;
            case R.id.add_vehicle_button_submit:

                // Retry path: a vehicle was created but its photo upload did not finish. This goes
                // straight to the upload and skips verifyValues, so form edits made after creation
                // are not sent.
                if (!TextUtils.isEmpty(vehicleID) && mFile != null) {
                    doUploadVehiclePhoto(vehicleID);
                } else {
                    verifyValues();
                }

                break;
            default:
                break;
        }
    }

    private void verifyValues() {
        String make = mMakeView.getText().toString();
        String model = mModelView.getText().toString();
        String license = mLicenseView.getText().toString();
        String year = mYearView.getText().toString();
        String color = mColorView.getText().toString();
        String type = mVehicleTypeView.getText().toString();
        // An empty seats field becomes 0, which fails the seats > 0 test below rather than
        // throwing from parsing.
        int seats = TextUtils.isEmpty(mSeatsView.getText().toString()) ? 0 : Integer.valueOf(mSeatsView.getText().toString());

        // All text fields must be non-empty. Year, color and type must also differ from their
        // placeholder titles. Any miss shows one generic dialog that does not name the field.
        if (make.length() > 0 && model.length() > 0 && license.length() > 0 &&
                isYearSet(year) && isColorSet(color) && isTypeSet(type) && seats > 0) {
            doAddVehicle(make, model, license, year, color, type, seats);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.missing_information_title))
                    .setMessage(getString(R.string.missing_information_message))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Treats an empty text, or text equal to select_vehicle_type_title, as unselected. The type
     * dialog uses that same string as its title.
     */
    private boolean isTypeSet(String type) {
        return !TextUtils.isEmpty(type) &&
                !type.equals(getString(R.string.select_vehicle_type_title));
    }

    /**
     * Same rule as isTypeSet, but with select_color_title as the placeholder.
     */
    private boolean isColorSet(String color) {
        return !TextUtils.isEmpty(color) &&
                !color.equals(getString(R.string.select_color_title));
    }

    /**
     * Same rule as isTypeSet, but with select_year_title as the placeholder.
     */
    private boolean isYearSet(String year) {
        return !TextUtils.isEmpty(year) &&
                !year.equals(getString(R.string.select_year_title));

    }

    /**
     * Builds the Vehicle from the checked values and the three flags, shows progress, then queues
     * the create request once SessionUtils reports the session valid.
     */
    private void doAddVehicle(String make, String model, String license, String year,
                              String color, String type, int seats) {

        mVehicle = new Vehicle(color, license, make, model, year, type, seats);
        mVehicle.setLuxury(mLuxuryView.isChecked());
        mVehicle.setTaxi(mTaxiView.isChecked());
        mVehicle.setWav(mWheelchairView.isChecked());

        // Whichever callback ends the chain dismisses this dialog: a create error, a create
        // without a photo, or the upload's success or error.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {

            @Override
            public void onSessionValid() {
                Request request =
                        RequestHelper.
                                getInstance(AddVehicleActivity.this).
                                BuildCreateVehicleRequest(SessionUtils.getAccessToken(AddVehicleActivity.this),
                                        mVehicle,
                                        new Response.Listener<Vehicle>() {
                                            @Override
                                            public void onResponse(Vehicle response) {
                                                // Saved before the photo branch, so the new vehicle
                                                // stays selected even if the photo upload later
                                                // fails.
                                                PrefUtils.setSelectedVehicleId(AddVehicleActivity.this, response.getId());

                                                if (mFile != null) {
                                                    // Recorded so a failed upload can be retried from
                                                    // submit without creating a duplicate vehicle.
                                                    vehicleID = response.getId();
                                                    doUploadVehiclePhoto(response.getId());
                                                } else {
                                                    // No photo: report success, return RESULT_OK to the
                                                    // caller and close.
                                                    mProgressDialog.dismiss();
                                                    Toast.makeText(AddVehicleActivity.this, getString(R.string.vehicle_added), Toast.LENGTH_SHORT).show();
                                                    AddVehicleActivity.this.setResult(RESULT_OK);
                                                    AddVehicleActivity.this.finish();
                                                }

                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // vehicleID stays unset, so the next submit
                                                // validates the form and creates the vehicle again.
                                                mProgressDialog.dismiss();
                                                ErrorHelper.handleError(AddVehicleActivity.this, error, new DriverError());
                                            }
                                        }
                                );

                VolleyHelper.getInstance(AddVehicleActivity.this).addToRequestQueue(request.setTag(AddVehicleActivity.this));
            }

        });
    }

    /**
     * Does nothing when no app can handle ACTION_IMAGE_CAPTURE. The result returns to
     * onActivityResult under request code 2000.
     */
    private void captureImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            try {
                // On IOException only the stack trace is printed; the camera is launched only when
                // mCaptureFile is non-null.
                mCaptureFile = ImageUtils.createImageFile(this);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (mCaptureFile != null) {
                // The camera app writes through this content URI. Its authority is the package
                // name plus ".fileprovider" and must match a FileProvider declared for that
                // authority.
                mCaptureUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mCaptureFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);

                // Below Lollipop, the ClipData and the write flag grant the camera app write
                // access to the URI. From Lollipop on, the framework moves EXTRA_OUTPUT into
                // ClipData for this action itself.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    takePictureIntent.setClipData(ClipData.newUri(getContentResolver(), "photo", mCaptureUri));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                startActivityForResult(takePictureIntent, 2000);
            }
        }
    }

    /**
     * Item order matters: mPhotoOptionsCallback treats index 0 as camera and index 1 as gallery.
     * The isFinishing check avoids showing a dialog on an activity that is closing.
     */
    private void showPhotoOptions() {
        String[] items = getResources().getStringArray(R.array.photo_options);

        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_photo_method))
                    .setItems(items, mPhotoOptionsCallback)
                    .show();
        }
    }

    private void showColorDialog() {
        // Loaded here rather than in onCreate, so mColorsDialogCallback sees the array for the
        // list currently shown.
        mColorsArray = getResources().getStringArray(R.array.car_colors);

        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_vehicle_color_title))
                    .setItems(mColorsArray, mColorsDialogCallback)
                    .show();
        }
    }

    private void showYearDialog() {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_vehicle_year_title))
                    .setItems(years, mYearDialogCallback)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2000: camera capture, 2001: gallery pick
        if (requestCode == 2000 || requestCode == 2001) {
            // Any other result code is ignored, so the earlier photo and thumbnail stay as they
            // were.
            if (resultCode == RESULT_OK) {

                // A camera capture replaces them with the output set in captureImage before
                // launch. A gallery pick replaces them with the picked URI and a local copy of it.
                if (requestCode == 2000) {
                    mUri = mCaptureUri;
                    mFile = mCaptureFile;
                }
                if (requestCode == 2001 && data != null) {
                    mUri = data.getData();
                    mFile = ImageUtils.writeUriToFile(this, mUri);
                }

                // Both must be non-null. compressImageFile's returned file replaces mFile, so the
                // compressed file is both the thumbnail source and the later upload.
                if (mUri != null && mFile != null) {

                    mFile = ImageUtils.compressImageFile(mFile);

                    mPhotoView.setVisibility(View.VISIBLE);
                    mPhotoView.setImageBitmap(ImageUtils.getThumbnailFromFile(mFile));
                } else {
                    // Reached when either value is null, for example when the gallery copy
                    // produced no file.
                    mPhotoView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void doUploadVehiclePhoto(final String vehicleId) {
        // For id "abc" the uploaded name is "carphoto-abc.jpg". The file sent is whatever mFile
        // holds when the session callback runs.
        final String filename = "carphoto-" + vehicleId + ".jpg";

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {

            @Override
            public void onSessionValid() {
                Request request =
                        RequestHelper.
                                getInstance(AddVehicleActivity.this).
                                BuildUpdateVehiclePhotoRequest(SessionUtils.getAccessToken(AddVehicleActivity.this),
                                        vehicleId, filename, mFile, new Response.Listener() {
                                            @Override
                                            public void onResponse(Object response) {
                                                // Closes the flow on success: the temp photo is
                                                // deleted and the caller receives RESULT_OK.
                                                mProgressDialog.dismiss();
                                                cleanUpTempFile();

                                                Toast.makeText(AddVehicleActivity.this,
                                                        getString(R.string.vehicle_added),
                                                        Toast.LENGTH_SHORT).show();
                                                AddVehicleActivity.this.setResult(RESULT_OK);
                                                AddVehicleActivity.this.finish();
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // A finishing activity gets no dismiss or error
                                                // dialog. Otherwise vehicleID and mFile are left
                                                // set, so pressing submit again retries only the
                                                // upload.
                                                if (isFinishing()) {
                                                    return;
                                                }

                                                mProgressDialog.dismiss();
                                                ErrorHelper.handleError(AddVehicleActivity.this, error, new DriverError());
                                            }
                                        }
                                );

                VolleyHelper.getInstance(AddVehicleActivity.this).addToRequestQueue(request.setTag(AddVehicleActivity.this));
            }
        });
    }

    /**
     * Deletes whatever mFile currently points to. It is called after a successful upload and on
     * back press.
     */
    private void cleanUpTempFile() {
        ImageUtils.deleteTempImage(mFile);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Kept across recreation so a photo taken while this instance was gone still becomes
        // mFile. An already created vehicle is not created again on the next submit.
        savedInstanceState.putParcelable("photo", mUri);
        savedInstanceState.putSerializable("file", mFile);
        savedInstanceState.putParcelable("capture", mCaptureUri);
        savedInstanceState.putSerializable("captureFile", mCaptureFile);

        // Without this, a recreated activity would lose the created id and the next submit would
        // create the vehicle again.
        savedInstanceState.putString(EXTRA_VEHICLEID, vehicleID);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The thumbnail is restored from the URI with setImageURI, not rebuilt from the compressed
        // file.
        mUri = savedInstanceState.getParcelable("photo");
        if (mUri != null) {
            if (mPhotoView.getVisibility() != View.VISIBLE) {
                mPhotoView.setVisibility(View.VISIBLE);
            }
            mPhotoView.setImageURI(mUri);
        }

        mFile = (File) savedInstanceState.getSerializable("file");
        mCaptureUri = savedInstanceState.getParcelable("capture");
        mCaptureFile = (File) savedInstanceState.getSerializable("captureFile");

        // Restored from the same Bundle key it was saved under.
        vehicleID = savedInstanceState.getString(EXTRA_VEHICLEID);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.tv_add_vehicle_year:
                if (hasFocus) {
                    showYearDialog();
                }
                break;
            case R.id.tv_add_vehicle_color:
                if (hasFocus) {
                    showColorDialog();
                }
                break;
            case R.id.tv_add_vehicle_type:
                if (hasFocus) {
                    showVehicleTypeDialog();
                }
                break;
            default:
                break;
        }
    }

    private void showVehicleTypeDialog() {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_vehicle_type_title))
                    .setItems(mVehicleTypesArray, mVehicleTypeDialogCallback)
                    .show();
        }
    }

    /**
     * i indexes mColorsArray as loaded by showColorDialog. Requesting focus afterwards lets Next
     * on the color field open the type dialog.
     */
    private DialogInterface.OnClickListener mColorsDialogCallback = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            mColorView.setFocusableInTouchMode(true);
            mColorView.requestFocus();
            mColorView.setText("");
            mColorView.append(mColorsArray[i]);
        }
    };

    /**
     * i indexes the years array. Focusing the field here is what lets its Next action open the
     * color dialog.
     */
    private DialogInterface.OnClickListener mYearDialogCallback = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            mYearView.setFocusableInTouchMode(true);
            mYearView.requestFocus();
            mYearView.setText("");
            mYearView.append(years[i]);
        }
    };

    /**
     * Index 0 goes through the permission check to the camera. Index 1 opens an image picker
     * inside a chooser under request code 2001. Any other index does nothing.
     */
    private DialogInterface.OnClickListener mPhotoOptionsCallback = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == 0) {
                checkCameraPermission();
            } else if (i == 1) {
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                gallery.setType("image/*");
                startActivityForResult(Intent.createChooser(gallery, getString(R.string.select_picture)), 2001);
            }
        }
    };

    /**
     * i indexes mVehicleTypesArray, which is loaded once in onCreate, so it always matches the
     * list shown.
     */
    private DialogInterface.OnClickListener mVehicleTypeDialogCallback = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            mVehicleTypeView.setFocusableInTouchMode(true);
            mVehicleTypeView.requestFocus();
            mVehicleTypeView.setText("");
            mVehicleTypeView.append(mVehicleTypesArray[i]);
        }
    };

    /**
     * If already granted, the camera opens at once. Otherwise the permission is requested, first
     * through an explanation dialog when the system asks for a rationale. The answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.camera_requested))
                        .setMessage(getString(R.string.dr_permission_camera_rational))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(AddVehicleActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        REQUEST_PERMISSION_CAMERA);
                            }
                        })
                        .show();

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA);
            }
        } else {
            captureImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // Received permission result for camera permission.
            if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                captureImage();
            } else {
                Toast.makeText(this, getString(R.string.dr_permission_camera_profile_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup runs after super.onDestroy, and only when VolleyHelper has a request queue.
        super.onDestroy();
        // Requests are tagged with this activity when queued, so this cancels every pending create
        // or upload. Their callbacks will not run after the activity is destroyed.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
