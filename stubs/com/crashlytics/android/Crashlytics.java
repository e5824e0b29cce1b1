// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics: the crash reporting kit given to
// io.fabric.sdk.android.Fabric.with; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    public Crashlytics() {
    }
}
