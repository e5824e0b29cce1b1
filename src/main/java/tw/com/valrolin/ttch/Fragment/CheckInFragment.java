/*
 * Check-in screen that collects an ID number, ID type and birthday and submits them through a
 * payment task, after first checking Wi-Fi. On each resume it either shows the enable-Wi-Fi dialog
 * or registers a system Wi-Fi receiver and a local "Filter_Wifi" receiver, shows a progress dialog
 * and starts a scan. The result code carried by the local broadcast decides whether wifiConnected
 * becomes true or a dialog sends the user home. wifiConnected is shared state: it decides whether
 * cancelling the progress dialog returns home and whether the submit carries a device id. onPause
 * clears pending handler callbacks and unregisters both receivers, so the next resume starts a
 * fresh scan.
 */
package tw.com.valrolin.ttch.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import simonvt.net.holopicker.DateUtils;
import simonvt.net.holopicker.PickerListener;

import tw.com.valrolin.ttch.MainActivity;
import tw.com.valrolin.ttch.R;
import tw.com.valrolin.ttch.model.ResultInfo;
import tw.com.valrolin.ttch.util.AlertDialogHelper;
import tw.com.valrolin.ttch.util.AnalyticsEvents;
import tw.com.valrolin.ttch.util.AppUtils;
import tw.com.valrolin.ttch.util.PaymentTasks;
import tw.com.valrolin.ttch.util.ProgressDialog2;
import tw.com.valrolin.ttch.util.ResultListener;
import tw.com.valrolin.ttch.util.WifiReceiver;

public class CheckInFragment extends Fragment implements View.OnClickListener {
    private TextView tipView;
    private EditText idEditText;
    private Spinner idTypeSpinner;
    private Button birthdayButton;

    /**
     * Gregorian birthday in yyyyMMdd form once the picker returns a date; empty means none picked,
     * and submitCheckIn refuses to send in that case.
     */
    private String birthday = "";
    /**
     * Holds the entry of R.array.idTypes_Value at the spinner's position; "2" stays until the
     * spinner is read or when the lookup fails.
     */
    private String idType = "2";//預設證件類別
    /**
     * Form derived from birthday with the "yyyMMdd" pattern; submitCheckIn sends it in preference
     * to birthday whenever it is non-empty.
     */
    private String birthdayRoc = "";

    private ProgressDialog2 progressDialog;

    /**
     * Becomes true only when the local broadcast reports result 2; the other handled codes, except
     * 4, reset it to false.
     */
    private boolean wifiConnected = false;

    private WifiManager wifiManager;
    private WifiReceiver wifiReceiver;
    private Handler scanHandler;
    /**
     * Stopwatch timestamp taken right after startScan, used when a local result arrives to log how
     * long the scan took.
     */
    long scanStartTime;

    private FirebaseAnalytics analytics;

    private LocalBroadcastManager localBroadcastManager;
    private AlertDialogHelper alertHelper;

    /**
     * The arguments bundle is empty, so getArguments() is non-null in later callbacks but holds no
     * keys.
     */
    public static CheckInFragment newInstance() {
        CheckInFragment fragment = new CheckInFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title and right button belong to the host activity's toolbar, not this layout, so
        // they are looked up through getActivity and null-checked.
        TextView title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        if (title != null) title.setText(R.string.CI_Title);

        AppCompatTextView nvRightBtn = (AppCompatTextView) getActivity().findViewById(R.id.nv_right);
        if (nvRightBtn != null) {
            nvRightBtn.setVisibility(View.INVISIBLE);
        }
        View rootView = inflater.inflate(R.layout.fragment_check_in, container, false);
        if (rootView != null) {
            tipView = (TextView) rootView.findViewById(R.id.tip);
            idEditText = (EditText) rootView.findViewById(R.id.keyInID);
            AppUtils.EditTextFilters.setupIdInput(idEditText);

            birthdayButton = (Button) rootView.findViewById(R.id.keyInBirthday);
            birthdayButton.setOnClickListener(this);

            idTypeSpinner = (Spinner) rootView.findViewById(R.id.sp_idType);
            AppUtils.IdTypeSpinner.setupIdTypeSpinner(idTypeSpinner, getContext());
            // Read once here so idType matches the spinner's initial selection even if no
            // selection event arrives before submit.
            idType = getIdType();
            idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                    idType = getIdType();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // The birthday button and this button share the fragment as click listener; onClick
            // tells them apart by view id.
            AppCompatTextView checkInBtn = (AppCompatTextView) rootView.findViewById(R.id.btn_check_in);
            checkInBtn.setOnClickListener(this);
        }
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v("tag ", "onAttach");
        if (getArguments() != null) {
            mIsWifiEnabled = getArguments().getBoolean("Wifi_Enabled");
        }
        // onAttach runs before onCreate, so the Wi-Fi manager and analytics must be ready here for
        // the attach log call below.
        initWifiManager();
        initAnalytics();
        AnalyticsEvents.logAttach(wifiManager.isWifiEnabled(), analytics);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These helpers live as long as the fragment instance; the detach and attach in enableWifi
        // recreate only the view, not these objects.
        alertHelper = new AlertDialogHelper(getContext());
        wifiReceiver = new WifiReceiver();
        progressDialog = new ProgressDialog2(getContext());
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog before a result-2 broadcast leaves the screen;
                // once Wi-Fi is confirmed, cancel just closes the dialog.
                if (!wifiConnected) {
                    ((MainActivity) getActivity()).backToHome();
                }

            }
        });
        analytics = FirebaseAnalytics.getInstance(getContext());
        if (getArguments() != null) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.keyInBirthday:
                showBirthdayPicker();
                break;
            case R.id.btn_check_in:
                submitCheckIn();
                break;
        }
    }

    private boolean mIsWifiEnabled = true;
    /**
     * After 10,000 ms the scan's progress dialog is dismissed even if no local result has arrived.
     */
    private final int mTimeoutMillis = 10 * 1000;
    /**
     * Delay in milliseconds between checks in the enableWifi polling loop, and before its first
     * check.
     */
    private final int mPollIntervalMillis = 200;
    private final int mMaxPollCount = 5;

    private Handler mWifiHandler;
    /**
     * Start time for the enableWifi polling; reset to 0 when the loop stops, whether Wi-Fi came on
     * or not.
     */
    long mEnableStartTime;

    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing extra yields 3, which has no case of its own and falls to the default
                // branch, showing dialog 1.
                int wifiResult = intent.getIntExtra("Filter_Wifi_Result", 3);
                AnalyticsEvents.logMyLocalBroadcast(wifiResult, wifiManager.isWifiEnabled(), analytics);
                AppUtils.Stopwatch.logElapsed("EndScanWifiTime  ", scanStartTime);
                switch (wifiResult) {
                    // Code 0 shows the dialog that offers to enable Wi-Fi or go home.
                    case 0:
                        wifiConnected = false;
                        showWifiDialog(0);
                        Log.v("tag", "Wifi_Disable");
                        break;
                    // Code 1 shows the single-button dialog that returns home.
                    case 1:
                        wifiConnected = false;
                        showWifiDialog(1);
                        Log.v("tag", "SSID_Not_Found");
                        break;
                    // The only branch that sets wifiConnected true; dismissing the progress dialog
                    // uncovers the form for input.
                    case 2:
                        dismissProgress();
                        wifiConnected = true;
                        break;
                    // Code 4 changes nothing and leaves the progress dialog up; the scan timeout
                    // posted in startWifiScan still dismisses it.
                    case 4:
                        Log.v("tag ", "do regWifiReceiver");
                        break;
                    default:
                        wifiConnected = false;
                        showWifiDialog(1);
                        Log.v("tag", "Nothing_Found");
                        break;
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.v("tag ", "onResume");
        // Null-guarded, so this normally reuses the manager obtained in onAttach.
        initWifiManager();
        System.out.println("mIsWifiEnabled = " + String.valueOf(wifiManager.isWifiEnabled()));
        // Each resume rechecks Wi-Fi: enabled starts a scan, disabled shows dialog 0.
        startWifiScan(wifiManager.isWifiEnabled());

        AnalyticsEvents.logResume(wifiManager.isWifiEnabled(), analytics);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Dismissing first keeps the progress dialog from outliving the paused screen.
        dismissProgress();
        if (scanHandler != null) {
            try {
                // Passing null drops every pending runnable on this handler, including the scan
                // timeout.
                scanHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mWifiHandler != null){
            try {
                // Stops the enableWifi polling loop so it does not keep calling getActivity after
                // pause.
                mWifiHandler.removeCallbacksAndMessages(null);
                dismissProgress();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if (wifiReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, as after a resume with Wi-Fi off, when startWifiScan never
                // registered it.
                getActivity().unregisterReceiver(wifiReceiver);
                System.out.println("unregisterReceiver Wifi Receiver");
            } catch (IllegalArgumentException e) {
                Log.i("tag", "Reciver is already unregistered");
                wifiReceiver = null;
            } catch (Exception e) {
                Log.i("tag", "unregisterReceiver Exception");
                wifiReceiver = null;
            }
        }

        if (localBroadcastManager != null) {
            try {
                localBroadcastManager.unregisterReceiver(mLocalReceiver);
                System.out.println("unregisterReceiver LocalBroadcastReceiver");
            } catch (IllegalArgumentException e) {
                Log.i("tag", "LocalBroadcastReceiver is already unregistered");
                mLocalReceiver = null;
            } catch (Exception e) {
                Log.i("tag", "LocalBroadcastReceiver Exception");
                mLocalReceiver = null;
            }
        }

        // Logs the Wi-Fi state at pause to pair with the resume log.
        AnalyticsEvents.logPause(wifiManager.isWifiEnabled(), analytics);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    private void initAnalytics(){
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(getContext());
        }
    }

    private void initWifiManager(){

        if (wifiManager == null){
            // Taken from the application context rather than the activity, so the manager holds no
            // reference to the activity.
            wifiManager = (WifiManager) getActivity().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        }
    }


    /**
     * flag is the current Wi-Fi enabled state passed from onResume.
     */
    private void startWifiScan(final boolean flag) {
        if (flag) {
            // The local receiver is registered before the scan starts so a result broadcast during
            // the scan is not missed.
            registerLocalReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); // Wifi 連線狀態改變
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // 網路狀態改變
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); // 搜尋結果
            // Unregistering any earlier registration first keeps repeated resumes from registering
            // the same receiver twice.
            if (wifiReceiver != null) {
                try {
                    getActivity().unregisterReceiver(wifiReceiver);
                    System.out.println("unregisterReceiver Wifi Receiver");
                } catch (IllegalArgumentException e) {
                    Log.i("tag", "Reciver is already unregistered");
                    wifiReceiver = null;
                } catch (Exception e) {
                    Log.i("tag", "unregisterReceiver Exception");
                    wifiReceiver = null;
                }
            }
            // Recreates the receiver when a catch above cleared it.
            if (wifiReceiver == null) {
                wifiReceiver = new WifiReceiver();
            }
            // A no-argument Handler binds to the calling thread's looper; this runs from onResume,
            // so the timeout runs on the main thread.
            if (scanHandler == null) scanHandler = new Handler();
            // 掃描逾時後關閉進度視窗
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            }, mTimeoutMillis);
            // Registering for scan results, network state and connectivity changes lets the system
            // receiver react while the scan runs.
            getActivity().registerReceiver(wifiReceiver, filter);
            Log.v("tag ", "StartScanWifi");

            progressDialog.setMessage(getString(R.string.dialog_msg_wifi_detecting));
            progressDialog.show();
            wifiManager.startScan();
            // Timed after startScan so the logged duration measures only the scan.
            scanStartTime = AppUtils.Stopwatch.now();
        } else {
            // Wi-Fi off: no scan, only the dialog offering to enable it.
            showWifiDialog(0);
        }
    }

    private void showBirthdayPicker() {
        AppUtils.BirthdayPicker.showBirthdayPicker(getActivity(), birthday, new PickerListener() {
            @Override
            public void onResult(int year, int mon, String date) {
                // An empty result from the picker is ignored and keeps any earlier birthday.
                if (date == null || date.equals("")) return;
                // Picker dates such as "1990/05/21" become "19900521"; the derived form is
                // computed only when this step yields a non-empty value.
                birthday = DateUtils.reformatDate(date, "yyyy/MM/dd", "yyyyMMdd");
                if (birthday != null && !birthday.equals(""))
                    birthdayRoc = DateUtils.convertRocYear(birthday, "yyyyMMdd", "yyyMMdd");
                // The button shows the picker's own date string, not the reformatted value that is
                // sent.
                birthdayButton.setText(date);
            }
        });
    }

    private void submitCheckIn() {
        // Trimmed, so input made only of spaces counts as empty.
        String id = idEditText.getText().toString().trim();
        if (id == null || id.equals("")) {
            // The field's hint doubles as the validation message, so changing the hint changes the
            // prompt too.
            alertHelper.showMessage(idEditText.getHint().toString().trim());
            return;
        }
        if (birthday == null || birthday.equals("")) {
            alertHelper.showMessage(birthdayButton.getHint().toString().trim());
            return;
        }
        // 取不到民國生日時改送西元生日
        sendCheckIn(id, (birthdayRoc != null && !birthdayRoc.equals("")) ? birthdayRoc : birthday);
    }

    /**
     * The birthday parameter shadows the field and already holds whichever form submitCheckIn
     * chose.
     */
    private void sendCheckIn(String id, String birthday) {
        ResultListener rl = new ResultListener() {
            @Override
            public void onStart() {
                progressDialog.setMessage(getString(R.string.dialog_msg_loading));
                progressDialog.show();
            }

            @Override
            public void onResult(Object result, String status, String error) {
                // The loading dialog is closed before any message appears, whether the call
                // succeeded or not.
                progressDialog.dismiss();
                try {
                    // A null result shows no message at all.
                    if (result != null) {
                        // A result that is not a ResultInfo throws here and lands in the catch,
                        // which shows the default error.
                        boolean success = ((ResultInfo) result).success;
                        String message = ((ResultInfo) result).message;
                        if (success) {
                            message = (message == null || message.equals("")) ? getString(R.string.CI_SuccessMsg_Default) : message;
                            alertHelper.showMessage(message);
                        } else {
                            // On failure the error argument is shown, not the result's message; an
                            // empty error falls back to the default text.
                            error = (error == null || error.equals("")) ? getString(R.string.CI_ErrorMsg_Default) : error;
                            alertHelper.showMessage(error);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    alertHelper.showMessage(R.string.CI_ErrorMsg_Default);
                }

            }
        };

        // deviceId stays empty unless the Wi-Fi check succeeded, in which case it is the
        // correct_SSID string resource.
        String deviceId = "";
        if (wifiConnected)
            deviceId = getString(R.string.correct_SSID);

        // Arguments are passed by position, so reordering them changes what the task receives.
        new PaymentTasks.PaymentTask(getContext(), rl)
                .execute(new String[]{
                        "1131050515", "zh-tw", id, birthday, deviceId, idType});
    }

    /**
     * Maps the spinner position into idTypes_Value; with nothing selected the position is -1, the
     * index throws, and the default "2" is returned.
     */
    private String getIdType() {
        String value = "2";//預設證件類別
        String[] values = getResources().getStringArray(R.array.idTypes_Value);
        try {
            value = values[idTypeSpinner.getSelectedItemPosition()];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter("Filter_Wifi");
        // getInstance returns the same manager for the whole application, so registrations persist
        // across calls.
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        try {
            // Removing any earlier registration first keeps repeated resumes from delivering each
            // broadcast more than once.
            localBroadcastManager.unregisterReceiver(mLocalReceiver);
            System.out.println("unregisterReceiver LocalBroadcastReceiver");
        } catch (IllegalArgumentException e) {
            Log.i("tag", "LocalBroadcastReceiver is already unregistered");
            mLocalReceiver = null;
        } catch (Exception e) {
            Log.i("tag", "LocalBroadcastReceiver Exception");
            mLocalReceiver = null;
        }
        localBroadcastManager.registerReceiver(mLocalReceiver, filter);
    }


    /**
     * Can be called whether or not the dialog is showing; several paths call it more than once.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called with true from dialog 0's enable button; flag goes straight to setWifiEnabled.
     */
    private void enableWifi(final boolean flag) {
        progressDialog.setMessage(getString(R.string.dialog_msg_wifi_enableing));
        progressDialog.show();

        initWifiManager();
        AnalyticsEvents.logWifiEnabled(wifiManager.isWifiEnabled(), analytics);
        // setWifiEnabled returns before the radio state changes, which is why the state is polled
        // below.
        wifiManager.setWifiEnabled(flag);

        if (mWifiHandler == null){
            mWifiHandler = new Handler();
        }
        mEnableStartTime = AppUtils.Stopwatch.now();
        // 定期檢查Wifi是否已開啟，約5秒後放棄
        mWifiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                double elapsedTime = AppUtils.Stopwatch.logElapsed("EndScanWifiTime  ", mEnableStartTime);
                Log.v("tag ", "wifi.isWifiEnabled() :"+String.valueOf(wifiManager.isWifiEnabled()));
                Log.v("tag ", "flag :"+String.valueOf(flag));

                // Keeps polling every 200 ms while Wi-Fi is still off and the elapsed value
                // returned by logElapsed is at most 5; otherwise it stops and decides.
                if (!(wifiManager.isWifiEnabled()) && (elapsedTime <= 5)){
                    mWifiHandler.postDelayed(this, mPollIntervalMillis);
                } else {
                    //wifi已開啟
                    if (wifiManager.isWifiEnabled()){
                        mEnableStartTime = 0;
                        progressDialog.dismiss();
                        // Detaching and attaching the fragment now in R.id.fragment recreates its
                        // view and runs onResume again, which starts a scan now that Wi-Fi is on.
                        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment);
                        // If another fragment has replaced this one, nothing is reloaded after the
                        // dialog closes.
                        if (fragment instanceof CheckInFragment) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.detach(fragment);
                            ft.attach(fragment);
                            // commitAllowingStateLoss avoids the exception a plain commit throws
                            // once the activity has saved its state.
                            ft.commitAllowingStateLoss();
                            System.out.println("reload CheckInFragment");
                            AnalyticsEvents.logTryEnableWifi(wifiManager.isWifiEnabled(), elapsedTime, analytics);
                        }
                    } else {
                        // Still off after polling: dialog 0 appears again so the user can retry or
                        // go home.
                        System.out.println("wifi could not setting");
                        mEnableStartTime = 0;
                        progressDialog.dismiss();
                        showWifiDialog(0);
                        AnalyticsEvents.logTryEnableWifiFailed(wifiManager.isWifiEnabled(), elapsedTime, analytics);
                    }
                }
            }
        }, mPollIntervalMillis);
    }

    /**
     * flag 0 shows a two-button dialog whose enable button calls enableWifi; every other value
     * shows a one-button dialog. Every other button and cancelling return home.
     */
    private void showWifiDialog(int flag) {
        dismissProgress();
        AnalyticsEvents.logAlertDialog(flag, wifiManager.isWifiEnabled(), analytics);
        switch (flag) {
            case 0:
                // -1 fills the first argument slot in every call here; in cases 1 and default it
                // is also passed with a null listener for the second button.
                alertHelper.showDialogFull(-1, R.string.dialog_msg_wifi_not_found,
                        R.string.backHome, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).backToHome();
                            }
                        },
                        R.string.wifi_setting_enabled,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                enableWifi(true);
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ((MainActivity) getActivity()).backToHome();
                            }
                        });
                break;
            case 1:
                alertHelper.showDialogFull(-1, R.string.dialog_msg_not_in_the_hospital,
                        R.string.dialog_msg_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).backToHome();
                            }
                        },
                        -1, null, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ((MainActivity) getActivity()).backToHome();
                            }
                        });
                break;
            // Codes other than 0 and 1 get the same dialog as case 1.
            default:
                alertHelper.showDialogFull(-1, R.string.dialog_msg_not_in_the_hospital,
                        R.string.dialog_msg_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).backToHome();
                            }
                        },
                        -1, null, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ((MainActivity) getActivity()).backToHome();
                            }
                        });
                break;
        }

    }
}
