/*
 * Hosts the app's toolbar and single fragment container, and drives a location flow that fragments
 * start with checkLocationPermission. That method stores a callback and asks for the location
 * permission when neither fine nor coarse access is held. Once access is present, it checks device
 * location settings through a Google API client. The callback's onDone runs only after the
 * settings check succeeds, either at once or after the user accepts the resolution dialog, which
 * returns through onActivityResult with request code 11. The shared googleApiClient is built once
 * and released after each settings outcome. Back presses are routed by the type of fragment in the
 * container.
 */
package tw.com.valrolin.ttch;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;

import tw.com.valrolin.ttch.Fragment.MainFragment;
import tw.com.valrolin.ttch.Fragment.SplashFragment;
import tw.com.valrolin.ttch.Fragment.WebViewFragment;
import tw.com.valrolin.ttch.util.AlertDialogHelper;
import tw.com.valrolin.ttch.util.AnalyticsEvents;
import tw.com.valrolin.ttch.util.AppUtils;
import tw.com.valrolin.ttch.util.Listeners;

public class MainActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks {

    /**
     * Request code used both when asking for the permission and when matching the answer in
     * onRequestPermissionsResult; it is public and not final, so both sides read whatever value it
     * holds at call time.
     */
    public static int locationPermissionRequestCode = 123;
    /**
     * Scratch reference, refreshed from the container on each back press or home request rather
     * than kept as a lasting record of what is shown.
     */
    private Fragment currentFragment;
    private AlertDialogHelper dialogHelper;
    private Toolbar toolbar;
    private FirebaseAnalytics analytics;
    /**
     * Last callback handed to checkLocationPermission; a later call replaces it and nothing clears
     * it, so every success path fires whichever callback was stored most recently.
     */
    private Listeners.Callback locationCallback;
    /**
     * Built lazily on the first settings request and kept afterwards, so later requests reuse this
     * same instance even after releaseApiClient has disconnected it.
     */
    private GoogleApiClient googleApiClient = null;


    private FrameLayout leftLayout;

    /**
     * Swaps whatever sits in R.id.fragment for the given fragment without adding the transaction
     * to the back stack, so popBackStack cannot bring the replaced fragment back.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        transaction.replace(R.id.fragment, fragment);
        transaction.commit();
    }

    /**
     * Must run after setContentView because it looks up toolbar views; the action bar's own title
     * and up arrow end up hidden, and the custom title view and left-hand layout take their place.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.main_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Tapping the left area goes to the main fragment through backToHome, whatever is
        // currently on screen.
        leftLayout = (FrameLayout) findViewById(R.id.layout_left);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
    }


    /**
     * The message is the finish text followed directly by the app name and a question mark; OK
     * finishes the activity, while the cancel button is given no listener.
     */
    private void showExitDialog() {
        dialogHelper.showDialogWithTitle("", getString(R.string.dialog_Finish) + getString(R.string.app_name) + "?",
                R.string.dialog_msg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, R.string.txt_cancel, null, null);
    }

    /**
     * The callback is stored before any check so that both the permission answer and the settings
     * result can reach it later.
     */
    public void checkLocationPermission(Listeners.Callback locationCallback) {

        this.locationCallback = locationCallback;

        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // A request is made only when both are denied, so coarse access alone goes straight to the
        // settings check; only fine location is requested, and the answer arrives in
        // onRequestPermissionsResult.
        if (result1 != PackageManager.PERMISSION_GRANTED && result2 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionRequestCode);
        } else {
            requestLocationSettings();
        }
    }

    /**
     * Unregisters this activity's connection callbacks, then, if the client is connected, clears
     * the default account and disconnects only once that reconnect reports back; an unconnected
     * client is left as is, and the field keeps its reference.
     */
    private void releaseApiClient() {
        if (googleApiClient != null) {
            googleApiClient.unregisterConnectionCallbacks(this);
        }
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                googleApiClient.clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        googleApiClient.disconnect();
                    }
                });
            }
        }
    }

    private void requestLocationSettings() {

        // On connection failure a toast is shown and the client released; the stored callback is
        // not called on this path.
        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.v("tag", "onConnectionFailed");
                Toast.makeText(MainActivity.this, "onConnectionFailed", Toast.LENGTH_SHORT).show();
                releaseApiClient();
            }
        };

        ResultCallback<LocationSettingsResult> locationSettingsResultListener =
                new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();
                        // Status codes other than these three leave the client unreleased and the
                        // callback uncalled.
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                Log.v("tag", "LocationSettingsStatusCodes.SUCCESS");
                                // On success with no stored callback, the miss is shown as a toast
                                // and logged through analytics, which is still null if onResume
                                // has not yet run.
                                if (locationCallback != null) {
                                    locationCallback.onDone();
                                } else {
                                    Toast.makeText(MainActivity.this, "LocationListener Null", Toast.LENGTH_SHORT).show();
                                    AnalyticsEvents.logLocationCancel("LocationSettingsStatusCodes.SUCCESS But LocationListener Null", analytics);
                                }
                                releaseApiClient();
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied. But could be fixed by showing the user
                                // a dialog.
                                try {
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    status.startResolutionForResult(MainActivity.this, 11);
                                    Log.v("tag", "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                    Toast.makeText(MainActivity.this, e != null ? e.toString() : "Exception!", Toast.LENGTH_SHORT).show();
                                }
                                // The client is not released here; onActivityResult does that when
                                // the dialog returns with code 11.
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However, we have no way to fix the
                                // settings so we won't show the dialog.
                                Log.v("tag", "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                                releaseApiClient();
                                break;
                        }
                    }
                };

        // Connection callbacks point at this activity's empty onConnected and
        // onConnectionSuspended, so the flow continues only through the settings listener passed
        // below.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        }

        AppUtils.LocationSettings.requestLocationSettings(this, googleApiClient, locationSettingsResultListener);
    }

    private void initAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
    }


    /**
     * Passes the on-screen fragment to showMainFragment unless it already is a MainFragment, in
     * which case null is passed: from a WebViewFragment that fragment is passed, from MainFragment
     * null.
     */
    public void backToHome() {
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (currentFragment != null) {
            if (currentFragment instanceof MainFragment) {
                currentFragment = null;
            }
        }
        AppUtils.MainFragmentLoader.showMainFragment(getSupportFragmentManager(), false, currentFragment);
    }

    /**
     * Required by ConnectionCallbacks; nothing in this activity reacts to suspension or
     * connection.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }


    /**
     * Only RESULT_OK with code 11 continues the flow; a cancelled settings dialog just logs and
     * the callback is never called. Either way the settings dialog's result releases the client.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) releaseApiClient();
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    // request code used for the location settings resolution
                    case 11:
                        Log.v("tag", "Result_REQUIRED");
                        if (locationCallback != null) {
                            locationCallback.onDone();
                        }
                        break;
                    default:
                        Log.v("tag", "default");
                        break;
                }
                break;

            case Activity.RESULT_CANCELED:
                Log.v("tag", "RESULT_CANCELED");
                break;
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dialogHelper = new AlertDialogHelper(this);
        initToolbar();

        // A null bundle means a fresh start; on recreation the fragment manager restores the
        // previous fragment, and adding the splash again would replace it.
        if (savedInstanceState == null) {
            replaceFragment(SplashFragment.newInstance());
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed whenever the container holds a fragment: a WebViewFragment handles it
        // itself, MainFragment asks before exiting, and any other fragment pops the back stack.
        // With an empty container or any other key, false is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
            if (currentFragment != null) {
                if (currentFragment instanceof WebViewFragment) {
                    ((WebViewFragment) currentFragment).handleBackKey(keyCode, event);
                } else if (currentFragment instanceof MainFragment) {
                    showExitDialog();
                } else {
                    currentFragment.getFragmentManager().popBackStack();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == locationPermissionRequestCode) {
            // An empty result array means the request was interrupted, so nothing is shown and the
            // flow stops without calling the callback.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Only the first result is read, matching the single fine-location request. When
                // the system will no longer show a rationale, for instance after the user chose
                // not to be asked again, a dialog offers a shortcut to this app's settings page;
                // otherwise a denial ends with nothing shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    dialogHelper.showDialogFull(-1, R.string.dialog_LOCATION_Permissions_msg, R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, R.string.Location_Permissions_Setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package scheme with this app's own package name opens its
                            // details page in system settings.
                            i.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(i);
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The settings check continues only while a callback is stored, since a successful
                // check exists to run it.
                if (locationCallback != null) {
                    requestLocationSettings();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics is fetched on the first resume and reused afterwards; before that it is null.
        initAnalytics();
    }

}
