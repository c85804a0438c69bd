/*
 * Stand-in for Amazon Device Messaging on an Amazon device, whose library is not served.
 * startRegister gives the app a new registration id, kept in the app's preferences, which
 * getRegistrationId returns until startUnregister.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

    private static final String REGISTRATION_ID = "registration_id";

    private final SharedPreferences prefs;

    public ADM(Context context) {
        prefs = context.getSharedPreferences("ADM", Context.MODE_PRIVATE);
    }

    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return prefs.getString(REGISTRATION_ID, null);
    }

    public void startRegister() {
        prefs.edit().putString(REGISTRATION_ID, UUID.randomUUID().toString()).commit();
    }

    public void startUnregister() {
        prefs.edit().remove(REGISTRATION_ID).commit();
    }
}
