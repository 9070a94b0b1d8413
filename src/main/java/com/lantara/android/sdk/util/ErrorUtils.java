package com.lantara.android.sdk.util;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantara.android.sdk.model.LantaraError;

import java.nio.charset.StandardCharsets;

/** Reads the service's error body out of a Volley error. */
public class ErrorUtils {

    /** The error body {status, error}, or null when the answer has no such body. */
    public static LantaraError getLantaraError(VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return null;
        }
        try {
            return new Gson().fromJson(new String(error.networkResponse.data, StandardCharsets.UTF_8), LantaraError.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
