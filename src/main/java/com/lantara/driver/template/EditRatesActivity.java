/*
 * Hosts RatesFragment and edits one rate at a time through a price dialog. A rate click from the
 * adapter records the chosen surcharge and opens the dialog. onPriceSet then hands that surcharge,
 * with the entered description and amount, back to the fragment. The selection is kept as Gson
 * JSON in the saved state, so a result that arrives after recreation still has its surcharge.
 */
package com.lantara.driver.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.shared.dialog.PriceDialog;
import com.lantara.android.shared.util.DialogUtils;
import com.google.gson.Gson;

public class EditRatesActivity extends BaseDriveActivity implements PriceDialog.Callback, RatesAdapter.Callback {

    public static final String DIALOG_EDIT_RATE = "dialog_edit_rate";

    private static final String EXTRA_SELECTED_SURCHARGE = "extra_selected_surcharge";

    private Surcharge mSelectedSurcharge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlefragment_empty);
        // On recreation the fragment manager restores the fragment under the same tag, so adding
        // it again would create a duplicate.
        if (savedInstanceState == null) {
            RatesFragment fragment = new RatesFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root_container, fragment, "ratesFragment")
                    .commit();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbarBack();
    }

    @Override
    protected void notifyRideActionTaken() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ratesFragment");
        if (fragment != null && fragment instanceof BaseDriveFragment){
            ((BaseDriveFragment) fragment).notifyRideActionTaken();
        }
    }

    /**
     * The dialog tag is not checked here: every price result is applied to the last clicked rate.
     */
    @Override
    public void onPriceSet(String description, int dollars, String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ratesFragment");
        if (fragment != null && fragment instanceof RatesFragment){
            ((RatesFragment) fragment).OnSurchargeEdited(mSelectedSurcharge, description, dollars);
        }
    }

    @Override
    public void onRateClicked(Surcharge surcharge, String currencyUnit) {
        // Kept until the dialog reports back, because the dialog returns only a description, an
        // amount and a tag.
        mSelectedSurcharge = surcharge;
        DialogUtils.ShowPriceDialog(getString(R.string.edit_rate), surcharge.getDescription(),
                surcharge.getAmount(), currencyUnit, false, DIALOG_EDIT_RATE,
                getSupportFragmentManager());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSelectedSurcharge != null) {
            outState.putString(EXTRA_SELECTED_SURCHARGE, new Gson().toJson(mSelectedSurcharge));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored only when a selection was saved; otherwise mSelectedSurcharge stays null.
        if (savedInstanceState.containsKey(EXTRA_SELECTED_SURCHARGE)){
            String selectedSurchargeString = savedInstanceState.getString(EXTRA_SELECTED_SURCHARGE);
            mSelectedSurcharge = new Gson().fromJson(selectedSurchargeString, Surcharge.class);
        }
    }
}
