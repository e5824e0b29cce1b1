// Stand-in for Flurry's com.flurry.android.FlurryAgent: takes the calls and logs events to
// android.util.Log; nothing is sent.
package com.flurry.android;

import android.util.Log;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.d("FlurryAgent", "logEvent " + eventId);
    }
}
