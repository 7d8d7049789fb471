// Stand-in for Google Cloud Messaging's client (GoogleCloudMessaging): registration with, and messages from, the GCM service.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    /** Message type of a plain downstream message; the GCM service sets no type on these. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Returns a registration id made for this app and these senders. */
    public String register(String... senderIds) throws IOException {
        // Built locally from the package name and sender ids, whereas the real client asks the GCM
        // service and blocks until it answers.
        return context.getPackageName() + ":" + String.join(",", senderIds);
    }

    /** The type the GCM service sets in the "message_type" extra; none means a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
