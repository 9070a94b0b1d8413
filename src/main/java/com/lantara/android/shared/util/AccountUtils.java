package com.lantara.android.shared.util;

import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Checks and formats of account fields: email and phone number.
 */
public class AccountUtils {

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The number read in the given region, or null when it cannot be read.
     */
    public static Phonenumber.PhoneNumber createPhoneNumber(String phone, String regionIso) {
        try {
            return PhoneNumberUtil.getInstance().parse(phone, regionIso);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public static boolean isPhoneValid(Phonenumber.PhoneNumber phoneNumber) {
        return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
    }

    /**
     * The number in E.164 form, e.g. "+14155550123".
     */
    public static String formatPhoneNumber(Phonenumber.PhoneNumber phoneNumber) {
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}
