/*
 * Lets a driver choose a company and a vehicle and then go online, starting from the ids saved in
 * preferences. After creation it loads the company list and resolves the saved company, or the
 * only company when there is exactly one. It then creates a new session for that company, saves
 * the choice and fetches the saved vehicle to fill the vehicle card. The picker screens started
 * from the two cards report back through onActivityResult, which runs the same chain again. The
 * submit button checks the company, the vehicle and the last known location before it sends the
 * go-online request, and the screen closes whenever the stored drive session is Online. Each
 * network call waits on session validation and is tagged with this activity.
 */
package com.lantara.driver.template;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.utils.PrefUtils;
import com.lantara.driver.template.vehicles.vehicles.VehiclesActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoOnlineActivity extends BaseDriveActivity implements View.OnClickListener {
	public static final String TAG = LogUtils.makeLogTag(GoOnlineActivity.class);

	/**
	 * Request codes that onActivityResult matches to tell a company pick from a vehicle pick.
	 */
	public static final int REQUEST_COMPANY = 5000;
	public static final int REQUEST_VEHICLE = 5001;

    /**
     * Starts as the saved preference id. setCompany may replace it with the id of the only
     * company, and clearSelectedCompany sets it to null, which setCompanyPreferences then writes
     * back to preferences.
     */
    private String mCompanyId;

    private TextView mCompanyView;
	private ImageView companyImage;

	private TextView mNoCompanyView;

	/**
	 * Replaced as a whole by each companies response; setCompany searches it for mCompanyId.
	 */
	private List<Company> mCompanyList;

	/**
	 * Set only by setCompany and cleared on failure; selectOrAddVehicle and verifyValues do not go
	 * on while it is null.
	 */
	private Company mCompany;
	/**
	 * Starts as the saved preference id and is set to null when the company changes. setVehicle
	 * rewrites it from each fetch result, so the stored vehicle preference follows the last
	 * vehicle loaded.
	 */
	private String mVehicleId;
	private Vehicle mVehicle;

	/**
	 * Shared by the network steps: doGetCompanies, doGetVehicle and doGoOnline each build a new
	 * one, while updateSession keeps using the one doGetCompanies showed.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Captured by verifyValues and read later in the session callback of doGoOnline, so the
	 * position sent is the one read when the button was pressed.
	 */
	private LatLng mLatLng;

	//vehicle info views
    private ImageView mVehicleImage;
    private LinearLayout mVehicleContainer;
    private TextView mVehicleNoneView;
    private TextView mVehicleYMMView;
    private TextView mVehicleApprovalStatus;
    private TextView mTypeLabel;
    private TextView mVehicleTypeView;
    private TextView mLicenseLabel;
    private TextView mVehicleLicenseView;
    private TextView mNumberLabel;
    private TextView mVehicleNumberView;
    private TextView mSpecificationsLabel;
    private TextView mVehicleSpecificationsView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go_online);
		// Only the ids are restored here; the company and vehicle objects stay null until the
		// network chain started in onPostCreate fills them.
		mCompanyId = PrefUtils.getSelectedCompanyId(this);
		mVehicleId = PrefUtils.getSelectedVehicleId(this);

		// company views
        CardView companyCardView = findViewById(R.id.cv_go_online_company);
        companyCardView.setOnClickListener(this);
		mCompanyView = findViewById(R.id.go_online_textview_company);
		mNoCompanyView = findViewById(R.id.go_online_textview_no_company);
		companyImage = findViewById(R.id.go_online_imageview_company);

        // vehicle views
        mVehicleYMMView = findViewById(R.id.tv_select_vehicle_year_make_model);
        CardView selectVehicleCardView = findViewById(R.id.select_vehicle_cardview);
        selectVehicleCardView.setOnClickListener(this);
        Button vehicleSubmitButton = findViewById(R.id.b_go_online_vehicle_submit);
        vehicleSubmitButton.setText(getString(R.string.go_online_title));
        vehicleSubmitButton.setOnClickListener(this);
        mVehicleImage = findViewById(R.id.iv_select_vehicle_photo);
        mVehicleContainer = findViewById(R.id.ll_select_vehicle_container);
        mVehicleNoneView = findViewById(R.id.select_vehicle_textview_none);
        mVehicleApprovalStatus = findViewById(R.id.select_vehicle_textview_approvalstatus);
        mTypeLabel = findViewById(R.id.select_vehicle_textview_type_label);
        mVehicleTypeView = findViewById(R.id.select_vehicle_textview_type);
        mLicenseLabel = findViewById(R.id.select_vehicle_textview_licenseplate_label);
        mVehicleLicenseView = findViewById(R.id.select_vehicle_textview_licenseplate);
        mNumberLabel = findViewById(R.id.select_vehicle_textview_vehiclenumber_label);
        mVehicleNumberView = findViewById(R.id.select_vehicle_textview_vehiclenumber);
        mSpecificationsLabel = findViewById(R.id.select_vehicle_textview_specifications_label);
        mVehicleSpecificationsView = findViewById(R.id.select_vehicle_textview_specifications);

		setToolbarBack();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// When a drive session is already Online the screen closes without loading companies;
		// otherwise the company chain starts here, once for each creation of the activity.
		if (DriverUtils.getDriveSession(this) != null && DriverUtils.getDriveSession(this).getActive() == DriveSession.SessionStatus.Online.getValue()) {
			finish();
		} else {
			doGetCompanies();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        // Runs the Online check again on each resume, so a drive session that became Online while
        // this screen was not in front closes it on return.
        if (DriverUtils.getDriveSession(this) != null && DriverUtils.getDriveSession(this).getActive() == DriveSession.SessionStatus.Online.getValue()) {
            finish();
        }
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// new Handler() binds to the current thread's looper, so the posted work runs after this
		// method returns rather than inside it.
		final Handler handler = new Handler();
		if (requestCode == REQUEST_COMPANY && resultCode == RESULT_OK) {
			mCompanyId = PrefUtils.getSelectedCompanyId(this);
			// A new company drops the vehicle choice: with mVehicleId null, updateCompanyUI later
			// calls setVehicle(null), which also clears the saved vehicle preference.
			mVehicleId = null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					doGetCompanies();
				}
			});
		} else if (requestCode == REQUEST_VEHICLE && resultCode == RESULT_OK) {
			// The vehicle picker reports its choice only through preferences. allowNotFound is
			// false here, so a 404 for a vehicle that was just picked is shown as an error and the
			// card is not cleared.
			mVehicleId = PrefUtils.getSelectedVehicleId(this);
			handler.post(new Runnable() {
			    @Override
				public void run() {
					doGetVehicle(false);
				}
			});
		}
	}

	private void doGetCompanies() {
		// The dialog stays up through the companies request and, when a company resolves, through
		// the session request too; setCompany or updateSession dismisses it.
		mProgressDialog = DialogUtils.BuildProgressDialog(this, getString(R.string.getting_companies));
		mProgressDialog.show();
		SessionUtils.Callback callback = new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				// The activity is the request tag, so onDestroy can cancel everything this screen
				// queued.
				VolleyHelper.getInstance(GoOnlineActivity.this).addToRequestQueue(RequestHelper.getInstance(GoOnlineActivity.this).BuildGetCompaniesRequest(SessionUtils.getAccessToken(GoOnlineActivity.this), new Response.Listener<List<Company>>() {
					@Override
					public void onResponse(List<Company> companies) {
						// The dialog is not dismissed here; setCompany decides whether it stays up
						// for updateSession.
						mCompanyList = companies;
						setCompany();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mProgressDialog.dismiss();
						ErrorHelper.handleError(GoOnlineActivity.this, error, new DriverError());
					}
				}).setTag(GoOnlineActivity.this));
			}
		};
		// The request is queued only from onSessionValid, so nothing is fetched unless
		// validateSession calls back.
		SessionUtils.validateSession(this, mProgressDialog, callback);
	}

	/**
	 * Resolves mCompany in two tries: first the saved id is matched against the list, then the
	 * only entry is taken when the list has exactly one company. For example, saved id X with a
	 * list holding only company Y gives Y and rewrites mCompanyId to Y's id. With two companies
	 * and no match nothing resolves, so the dialog closes, the saved id is cleared and the
	 * no-company view appears. A null or empty list takes the same clearing path.
	 */
	private void setCompany() {
		mCompany = null;
		if (mCompanyList != null && mCompanyList.size() > 0) {
			if (mCompanyId != null) {
                for (Company company : mCompanyList) {
                    if (mCompanyId.equals(company.getId())) {
                        mCompany = company;
                        break;
                    }
                }
			}
			if (mCompany == null && mCompanyList.size() == 1) {
				mCompany = mCompanyList.get(0);
				mCompanyId = mCompany.getId();
			}
			if (mCompany != null) {
				// Returns before the dismiss below, because the callbacks of updateSession dismiss
				// the dialog that is still showing.
				updateSession(mCompany.getId());
				return;
			}
		}
        mProgressDialog.dismiss();
        clearAndUpdateCompanyUI();
    }

	/**
	 * Creates a new session for the chosen company, passing its id under the group key. It
	 * authenticates with the refresh token, where the other requests use the access token. Success
	 * stores the new auth data and user before it saves the company and refreshes the UI, so the
	 * saved company id matches the one the session was created for. Failure clears the company.
	 */
	private void updateSession(final String companyId) {
		final Map<String, Object> params = new ArrayMap<>();
		params.put("group", companyId);
		SessionUtils.Callback callback = new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				VolleyHelper.getInstance(GoOnlineActivity.this).addToRequestQueue(RequestHelper.getInstance(GoOnlineActivity.this).BuildCreateSessionRequest(SessionUtils.getRefreshToken(GoOnlineActivity.this), params, new Response.Listener<Session>() {
					@Override
					public void onResponse(Session session) {
						mProgressDialog.dismiss();
						// Auth data is written before updateCompanyUI runs, so the vehicle request
						// that updateCompanyUI may start reads the new access token.
						SessionUtils.setAuthData(GoOnlineActivity.this, session);
						User user = session.getUser();
						UserUtils.setUser(GoOnlineActivity.this, user);
						AnalyticsHelper.Companion.getInstance().setUser(GoOnlineActivity.this, user);
						setCompanyPreferences();
						updateCompanyUI();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mProgressDialog.dismiss();
						ErrorHelper.handleError(GoOnlineActivity.this, error, new DriverError());
						// A failed session switch leaves no company selected and also writes the
						// null id and company to preferences.
						clearAndUpdateCompanyUI();
					}
				}).setTag(GoOnlineActivity.this));
			}
		};
		SessionUtils.validateSession(this, mProgressDialog, callback);
	}

	/**
	 * Clearing before saving erases the stored company id and company as well as the fields.
	 */
	private void clearAndUpdateCompanyUI() {
		clearSelectedCompany();
		setCompanyPreferences();
		updateCompanyUI();
	}

	private void setCompanyPreferences() {
		PrefUtils.setSelectedCompanyId(this, mCompanyId);
        DriverUtils.setCompany(this, mCompany);
	}

	private void clearSelectedCompany() {
		mCompany = null;
		mCompanyId = null;
	}

    /**
     * Fetches mVehicleId and shows the result through setVehicle. With allowNotFound true, a 404
     * is treated as the saved vehicle no longer existing: setVehicle(null) empties the card and
     * clears the saved id. Any other failure, or a 404 when allowNotFound is false, goes to
     * ErrorHelper and leaves mVehicle and the card unchanged.
     */
    private void doGetVehicle(final boolean allowNotFound) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this, getString(R.string.getting_vehicle));
        mProgressDialog.show();
		SessionUtils.Callback callback = new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				VolleyHelper.getInstance(GoOnlineActivity.this).addToRequestQueue(RequestHelper.getInstance(GoOnlineActivity.this).BuildGetVehicleRequest(SessionUtils.getAccessToken(GoOnlineActivity.this), mVehicleId, new Response.Listener<Vehicle>() {
					@Override
					public void onResponse(Vehicle vehicle) {
						mProgressDialog.dismiss();
						setVehicle(vehicle);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
                        mProgressDialog.dismiss();
						// networkResponse is null when no HTTP response arrived, as with a timeout
						// or no connection, so those errors always go to ErrorHelper.
						if (allowNotFound && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                            setVehicle(null);
                        } else {
                            ErrorHelper.handleError(GoOnlineActivity.this, error, new DriverError());
                        }
					}
				}).setTag(GoOnlineActivity.this));
			}
        };
		SessionUtils.validateSession(this, mProgressDialog, callback);
    }

    private void setVehicle(Vehicle vehicle) {
        mVehicle = vehicle;
        // Keeps the id in step with the object, so a null vehicle also wipes the stored vehicle
        // preference.
        mVehicleId = mVehicle == null ? null : mVehicle.getId();
        PrefUtils.setSelectedVehicleId(this, mVehicleId);
        updateVehicleUI();
    }

	/**
	 * Fills the company card and then handles the vehicle half: a saved vehicle id triggers
	 * doGetVehicle(true), and no id sets an empty vehicle. With no company only the no-company
	 * view is shown, and the name, image and vehicle card keep what they last showed.
	 */
	private void updateCompanyUI() {
	    if (mCompany != null) {
            mNoCompanyView.setVisibility(View.GONE);
            if (mCompany.getName() != null) {
                String companyName = mCompany.getName();
                // Skips setText when the name shown already equals the new one.
                if (!mCompanyView.getText().toString().contentEquals(companyName)) {
                    mCompanyView.setText(companyName);
                }
            }
            if (mCompany.getCompanySettings() != null && !TextUtils.isEmpty(mCompany.getCompanySettings().getEmailBanner())) {
                // Glide puts in the placeholder if the banner fails to load; this branch does not
                // change the image's visibility.
                Glide.with(this).load(mCompany.getCompanySettings().getEmailBanner()).apply(new RequestOptions().error(R.drawable.ic_placeholder_company)).into(companyImage);
            } else {
                companyImage.setImageResource(R.drawable.ic_placeholder_company);
                companyImage.setVisibility(View.VISIBLE);
            }
            // Apart from the vehicle picker's result, this is the only place a vehicle is fetched,
            // so the vehicle card is refreshed each time a company resolves.
            if (!TextUtils.isEmpty(mVehicleId)) {
                doGetVehicle(true);
            } else {
                setVehicle(null);
            }
        } else {
            mNoCompanyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows mVehicle in the details container or, when it is null, hides the container and shows
     * the none text.
     */
    private void updateVehicleUI() {
	    if (mVehicle != null) {
            if (!TextUtils.isEmpty(mVehicle.getPhoto())) {
                Glide.with(this).load(mVehicle.getPhoto()).apply(new RequestOptions().error(R.drawable.ic_placeholder_vehicle)).into(mVehicleImage);
            } else {
                mVehicleImage.setImageResource(R.drawable.ic_placeholder_vehicle);
            }
            // The approval badge shows only for vehicles that have a user. A status that matches
            // none of the three values keeps the badge visible with its previous text and color.
            if (mVehicle.getUser() != null) {
                mVehicleApprovalStatus.setVisibility(View.VISIBLE);
                if (mVehicle.getApprovalStatus() == Vehicle.ApprovalStatus.Approved.getValue()) {
                    mVehicleApprovalStatus.setText(getString(R.string.approved));
                    mVehicleApprovalStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.light_green_500));
                } else if (mVehicle.getApprovalStatus() == Vehicle.ApprovalStatus.Pending.getValue()) {
                    mVehicleApprovalStatus.setText(getString(R.string.pending));
                    mVehicleApprovalStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.orange_500));
                } else if (mVehicle.getApprovalStatus() == Vehicle.ApprovalStatus.Rejected.getValue()) {
                    mVehicleApprovalStatus.setText(getString(R.string.rejected));
                    mVehicleApprovalStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.red_500));
                }
            } else {
                mVehicleApprovalStatus.setVisibility(View.GONE);
            }

            // Example: year 2020, make "Mk" and model "Md" give "2020 Mk Md".
            String ymm = mVehicle.getYear() + " " + mVehicle.getMake() + " " + mVehicle.getModel();
            mVehicleYMMView.setText(ymm);

            mTypeLabel.setText(getString(R.string.type).concat(getString(R.string.symbol_colon)));
            if (mVehicle.getType() != null) {
                mVehicleTypeView.setText(mVehicle.getType());
            } else {
                mVehicleTypeView.setText(getString(R.string.none));
            }

            mLicenseLabel.setText(getString(R.string.license_plate).concat(getString(R.string.symbol_colon)));
            if (mVehicle.getLicensePlate() != null) {
                mVehicleLicenseView.setText(mVehicle.getLicensePlate());
            } else {
                mVehicleLicenseView.setText(getString(R.string.none));
            }

            mNumberLabel.setText(getString(R.string.vehicle_num).concat(getString(R.string.symbol_colon)));
            if (mVehicle.getVehicleNumber() != null) {
                mVehicleNumberView.setText(mVehicle.getVehicleNumber());
            } else {
                mVehicleNumberView.setText(getString(R.string.none));
            }

            mSpecificationsLabel.setText(getString(R.string.specifications).concat(getString(R.string.symbol_colon)));
            // The flags are listed in a fixed order (luxury, taxi, WAV) and joined with a bare
            // comma. A vehicle with luxury and WAV set shows those two strings separated by ","
            // with no space, and a vehicle with no flags shows the none string.
            List<String> specificationsList = new ArrayList<>();
            if (mVehicle.isLuxury()) {
                specificationsList.add(getString(R.string.luxury));
            }
            if (mVehicle.isTaxi()) {
                specificationsList.add(getString(R.string.taxi));
            }
            if (mVehicle.isWav()) {
                specificationsList.add(getString(R.string.WAV));
            }
            String specifications;
            if (specificationsList.size() > 0) {
                specifications = TextUtils.join(",", specificationsList);
            } else {
                specifications = getString(R.string.none);
            }
            mVehicleSpecificationsView.setText(specifications);

            mVehicleNoneView.setVisibility(View.GONE);
            mVehicleContainer.setVisibility(View.VISIBLE);
        } else {
            mVehicleNoneView.setVisibility(View.VISIBLE);
            mVehicleContainer.setVisibility(View.GONE);
        }
    }

	@Override
	public void onClick(View v) {
		// Routes the three click listeners registered in onCreate by view id. Company picks come
		// back as REQUEST_COMPANY; vehicle picks go through selectOrAddVehicle and come back as
		// REQUEST_VEHICLE.
		int id = v.getId();
		if (id == R.id.cv_go_online_company) {
            Intent companyIntent = new Intent(this, SelectCompanyActivity.class);
            startActivityForResult(companyIntent, REQUEST_COMPANY);
        } else if (id == R.id.select_vehicle_cardview) {
            selectOrAddVehicle();
        } else if (id == R.id.b_go_online_vehicle_submit) {
            verifyValues();
        }
	}

    private void selectOrAddVehicle() {
        // The vehicle picker opens only after a company has resolved; otherwise an alert says a
        // company is needed first.
        if (mCompany != null) {
            Intent vehiclesIntent = new Intent(this, VehiclesActivity.class);
            startActivityForResult(vehiclesIntent, REQUEST_VEHICLE);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.no_company_selected_title))
                    .setMessage(getString(R.string.no_company_vehicle_message))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

	/**
	 * Checks the company, then the vehicle, then the location, and shows the alert for the first
	 * one missing, so each press shows at most one alert. The location is read again on each press
	 * and kept in mLatLng for doGoOnline.
	 */
	private void verifyValues() {
		mLatLng = LocationUtils.getLastLatLng(this);

		if (mCompany != null) {
            if (mVehicle != null) {
                if (mLatLng != null) {
                    doGoOnline();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.location_unavailable_title))
                            .setMessage(getString(R.string.location_unavailable_message))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.no_vehicle_selected_title))
                        .setMessage(getString(R.string.no_vehicle_selected_message))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
		} else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.no_company_selected_title))
                    .setMessage(getString(R.string.no_company_selected_message))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
		}
	}

	/**
	 * Sends the go-online request with the current company id, the vehicle id and the position
	 * formatted by LocationUtils. On success it stores the returned drive session, records
	 * analytics and finishes with RESULT_OK. On failure the dialog closes and the screen stays
	 * open for another try.
	 */
	private void doGoOnline() {
		mProgressDialog = DialogUtils.BuildProgressDialog(this);
		mProgressDialog.show();
		SessionUtils.Callback callback = new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				// mLatLng is non-null here because verifyValues calls doGoOnline only after
				// checking it.
				String latLng = LocationUtils.createLatLngString(mLatLng.latitude, mLatLng.longitude);
				final Response.Listener<DriveSessionNoCarCompany> listener = new Response.Listener<DriveSessionNoCarCompany>() {
					@Override
					public void onResponse(DriveSessionNoCarCompany driveSession) {
						mProgressDialog.dismiss();
						DriverUtils.setDriveSession(GoOnlineActivity.this, driveSession);
						// Analytics receives the company as the group before the went-online event
						// is tracked.
						AnalyticsHelper.Companion.getInstance().setGroup(GoOnlineActivity.this, mCompany);
						AnalyticsHelper.Companion.getInstance().track(GoOnlineActivity.this, getString(R.string.analytics_event_driver_went_online));
						setResult(RESULT_OK);
						finish();
					}
				};
				VolleyHelper.getInstance(GoOnlineActivity.this).addToRequestQueue(RequestHelper.getInstance(GoOnlineActivity.this).BuildGoOnlineRequest(SessionUtils.getAccessToken(GoOnlineActivity.this), mCompanyId, mVehicleId, latLng, listener, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mProgressDialog.dismiss();
						ErrorHelper.handleError(GoOnlineActivity.this, error, new DriverError());
					}
				}).setTag(GoOnlineActivity.this));
			}
		};
		SessionUtils.validateSession(this, mProgressDialog, callback);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels every request tagged with this activity, so no listener runs after the screen
		// is destroyed. A request still in flight while the screen is only stopped still answers.
		if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
			VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
		}
	}

	@Override
	protected void notifyRideActionTaken() {}
}
