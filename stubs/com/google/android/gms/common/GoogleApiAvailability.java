/*
 * Stand-in for Google Play services' GoogleApiAvailability. The host has the services available; the
 * open-source licence text is read from licenses.txt beside this class.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // This always gives SUCCESS without checking the device, as the real call does.
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        // This is always false, whereas the real call reports some error codes as resolvable.
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }

    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        try (InputStream in = GoogleApiAvailability.class.getResourceAsStream("licenses.txt")) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
