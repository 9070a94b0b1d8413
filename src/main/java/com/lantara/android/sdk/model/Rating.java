package com.lantara.android.sdk.model;

/** A rating the driver received: who gave it, a message, and 0 to 10 points. */
public class Rating {

    private String name;
    private String message;
    private int rating;

    public String getName() { return name; }

    public String getMessage() { return message; }

    public int getRating() { return rating; }
}
