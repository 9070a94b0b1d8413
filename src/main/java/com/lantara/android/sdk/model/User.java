package com.lantara.android.sdk.model;

/** A user of the service: the signed-in driver or a rider. */
public class User {

    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String phoneFormatted;
    private String phoneCountryCode;
    private String photo;
    private int type;

    public String getId() { return id; }

    public String getFirstName() { return firstName; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }

    public String getPhoneFormatted() { return phoneFormatted; }

    /** The phone number's ISO region code, e.g. "NL". */
    public String getPhoneCountryCode() { return phoneCountryCode; }

    /** The photo's URL. */
    public String getPhoto() { return photo; }

    /** 0 for an ordinary user; other values for accounts that can't answer chat messages. */
    public int getType() { return type; }
}
