// Stand-in for the Zendrive SDK's ZendriveDriverAttributes (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * Descriptive attributes of the driver, held with the configuration.
 */
public class ZendriveDriverAttributes {

    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mPhoneNumber;

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }
}
