/*
 * Stand-in for Google Cloud Messaging's client, which no registry serves: registering gives a new
 * registration id, as the service would.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object on each call, whereas the real getInstance returns one shared instance.
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		// Builds the id locally with no network call, whereas GCM registers with Google's servers.
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
