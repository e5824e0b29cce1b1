// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the reason a
// GoogleApiClient connection failed (the stand-in client never fails).
package com.google.android.gms.common;

public final class ConnectionResult {
}
