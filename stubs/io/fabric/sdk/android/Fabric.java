// Stand-in for Fabric's io.fabric.sdk.android.Fabric: takes the kits and logs them to
// android.util.Log; nothing is started or sent.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "with " + kit.getClass().getName());
        }
        return new Fabric();
    }
}
