package com.lantara.android.sdk.model;

/**
 * A rating the driver received: who gave it, a message, and 0 to 10 points, two a star (an odd
 * value is a half star).
 */
public class Rating {

    private String name;
    private String message;
    private float rating;

    public String getName() { return name; }

    public String getMessage() { return message; }

    public float getRating() { return rating; }
}
