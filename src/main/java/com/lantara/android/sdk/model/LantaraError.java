package com.lantara.android.sdk.model;

/** The body of an error answer: the service's status code and its message. */
public class LantaraError {

    private int status;
    private String error;

    public int getStatus() { return status; }

    public String getError() { return error; }
}
