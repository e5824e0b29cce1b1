// Stand-in for Fabric's io.fabric.sdk.android.Kit: a library Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
