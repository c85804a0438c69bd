/*
 * Stand-in for the Google Cloud Messaging client (play-services-gcm is not served): register
 * gives a new registration id for the senders, and refuses an empty sender id with an
 * IOException, as GCM does for an invalid sender.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        return UUID.randomUUID().toString();
    }
}
