/*
 * Lets the user pick the region a phone number is read in. setLocale stores an upper-case ISO code
 * in mIso, shows it with its calling code from PhoneNumberUtil and tells the host.
 * setDefaultLocale picks the device's own region and may also pass on the device's own number. A
 * tap lists every supported region, sorted by display name. The host is found by walking the
 * context wrappers to one that implements Callback; without one, a selection only updates the
 * button.
 */
package com.lantara.android.shared.widget;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.lantara.android.shared.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shows the selected region and its calling code ("US +1"); a tap opens a list of regions. The
 * choice goes to the host activity when it implements Callback.
 */
public class LantaraCountryButton extends Button implements View.OnClickListener {

    public interface Callback {
        void onCountrySelected(String countryIso);

        void onPhoneNumberRetrieved(String phoneNumber);
    }

    /**
     * Stays empty until setLocale first runs.
     */
    private String mIso = "";

    /**
     * This button is built in code only, and it handles its own clicks.
     */
    public LantaraCountryButton(Context context) {
        super(context);
        setOnClickListener(this);
    }

    /**
     * The selected ISO 3166 region code, e.g. "US".
     */
    public String getISO() {
        return mIso;
    }

    /**
     * Selects the SIM's or network's country, else the locale's, and hands the device's own
     * number to the host when it may be read.
     */
    public void setDefaultLocale() {
        // A null region makes setLocale fall back to the device's region.
        setLocale(null);
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        Callback callback = getCallback();
        // The number is read only when there is a host to take it, a TelephonyManager and a
        // granted READ_PHONE_STATE; a null or empty number is not passed on.
        if (callback != null && tm != null && ContextCompat.checkSelfPermission(
                getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            String number = tm.getLine1Number();
            if (!TextUtils.isEmpty(number)) {
                callback.onPhoneNumberRetrieved(number);
            }
        }
    }

    /**
     * Selects the region (the device's when empty) and tells the host.
     */
    public void setLocale(String iso) {
        if (TextUtils.isEmpty(iso)) {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The fallbacks run in order: SIM country, then network country, then the default
            // locale's country.
            iso = tm != null ? tm.getSimCountryIso() : null;
            if (TextUtils.isEmpty(iso) && tm != null) {
                iso = tm.getNetworkCountryIso();
            }
            if (TextUtils.isEmpty(iso)) {
                iso = Locale.getDefault().getCountry();
            }
        }
        // TelephonyManager gives lower-case codes such as "us"; upper-casing with Locale.US gives
        // the same result whatever the device language.
        mIso = iso.toUpperCase(Locale.US);
        // For example, "US" shows as "US +1".
        setText(mIso + " +" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(mIso));
        Callback callback = getCallback();
        if (callback != null) {
            callback.onCountrySelected(mIso);
        }
    }

    @Override
    public void onClick(View v) {
        // The supported regions are copied into a list so they can be sorted.
        final List<String> regions = new ArrayList<>(PhoneNumberUtil.getInstance().getSupportedRegions());
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // The sort is by display name in the device language, so the order follows the
                // names and not the codes.
                return name(a).compareTo(name(b));
            }
        });
        String[] names = new String[regions.size()];
        for (int i = 0; i < names.length; i++) {
            // Each item reads like "Germany +49"; names[i] belongs to regions.get(i).
            names[i] = name(regions.get(i)) + " +" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(regions.get(i));
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.shared_select_country)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item, and it is the same index in
                        // regions.
                        setLocale(regions.get(which));
                    }
                })
                .show();
    }

    private static String name(String iso) {
        // Gives the region's name in the default locale.
        return new Locale("", iso).getDisplayCountry();
    }

    private Callback getCallback() {
        Context context = getContext();
        // Unwraps wrapper contexts, such as a theme wrapper around the activity, until one of them
        // implements Callback.
        while (!(context instanceof Callback) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Returns null when no context in the chain implements Callback.
        return context instanceof Callback ? (Callback) context : null;
    }
}
