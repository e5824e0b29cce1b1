// Stand-in for Google Play services' com.google.android.gms.common.api.Api: names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        final class NoOptions implements ApiOptions {
        }
    }
}
