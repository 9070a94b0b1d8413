/*
 * Hosts SurchargesFragment and routes its add, edit and delete dialogs back to it. The shared
 * PriceDialog callback tells add from edit by tag: the add tag belongs to the fragment, and the
 * edit tag belongs to this activity, which also remembers the clicked surcharge. A long click asks
 * for confirmation before the fragment deletes the surcharge. The clicked surcharge is saved as
 * Gson JSON, so an edit result after recreation still has its target.
 */
package com.lantara.driver.template;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.shared.dialog.PriceDialog;
import com.lantara.android.shared.util.DialogUtils;
import com.google.gson.Gson;

public class EditSurchargesActivity extends BaseDriveActivity implements PriceDialog.Callback, SurchargesAdapter.Callbacks {

    public static final String DIALOG_EDIT_SURCHARGE = "dialog_edit_surcharge";

    private static final String EXTRA_SELECTED_SURCHARGE = "extra_selected_surcharge";

    private Surcharge mSelectedSurcharge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlefragment_empty);
        // On recreation the fragment manager restores the fragment under its tag, so adding it
        // again would duplicate it.
        if (savedInstanceState == null) {
            SurchargesFragment fragment = new SurchargesFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root_container, fragment, "surchargesFragment")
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
        // Forwards ride updates to the hosted fragment, found by the same tag it was added under.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("surchargesFragment");
        if (fragment != null && fragment instanceof BaseDriveFragment){
            ((BaseDriveFragment) fragment).notifyRideActionTaken();
        }
    }

    @Override
    public void onPriceSet(String description, int dollars, String tag) {
        // The add dialog's tag is the one SurchargesFragment shows it with. A result with any
        // other tag is ignored.
        if (tag.equals(SurchargesFragment.DIALOG_ADD_SURCHARGE)){
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("surchargesFragment");
            if (fragment != null && fragment instanceof SurchargesFragment){
                ((SurchargesFragment) fragment).onSurchargeAdded(description, dollars);
            }
        } else if (tag.equals(DIALOG_EDIT_SURCHARGE)){
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("surchargesFragment");
            if (fragment != null && fragment instanceof SurchargesFragment){
                ((SurchargesFragment) fragment).onSurchargeEdited(mSelectedSurcharge, description, dollars);
            }
        }
    }

    @Override
    public void onSurchargeClicked(Surcharge surcharge, String currencyUnit) {
        // Stored for onPriceSet, because the dialog result does not carry the surcharge itself.
        mSelectedSurcharge = surcharge;
        // A surcharge without a description titles the dialog with the generic surcharge string,
        // lower-cased into edit_value. The description passed as the dialog's text may still be
        // null.
        String description = surcharge.getDescription() != null ? surcharge.getDescription() : getString(R.string.surcharge);
        String title = getString(R.string.edit_value, description.toLowerCase());
        DialogUtils.ShowPriceDialog(title, surcharge.getDescription(),
                surcharge.getAmount(), currencyUnit, false, DIALOG_EDIT_SURCHARGE,
                getSupportFragmentManager());
    }

    @Override
    public void onSurchargeLongClicked(final Surcharge surcharge) {
        // Deletion waits for the positive button, and cancel dismisses with no action. The
        // surcharge is captured by the listener, not stored in mSelectedSurcharge.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_surchage).concat(getString(R.string.symbol_question)))
                .setMessage(getString(R.string.delete_surcharge_message))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("surchargesFragment");
                        if (fragment != null && fragment instanceof SurchargesFragment){
                            ((SurchargesFragment) fragment).onDeleteSurchargeConfirmed(surcharge);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the first click, in which case onRestoreInstanceState leaves the
        // field null.
        if (mSelectedSurcharge != null) {
            outState.putString(EXTRA_SELECTED_SURCHARGE, new Gson().toJson(mSelectedSurcharge));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(EXTRA_SELECTED_SURCHARGE)){
            String selectedSurchargeString = savedInstanceState.getString(EXTRA_SELECTED_SURCHARGE);
            mSelectedSurcharge = new Gson().fromJson(selectedSurchargeString, Surcharge.class);
        }
    }
}
