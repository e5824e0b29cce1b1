/*
 * Collects static helpers used by the app's screens: starting a barcode scan, checking the
 * network, camera permission and installed packages, reformatting dates, setting up picker
 * dialogs, an ID-type spinner and ID text filters, asking for location settings, timing, and
 * showing the main fragment. Most helpers stand alone. The family helpers work as a pair:
 * loadFamilies builds parallel name, ID and key arrays from stored members, and showFamilyPicker
 * shows the names. Both send a chosen index through applyFamily, which looks the member up again
 * by key and hands it, with the index, to a ListenerHolder. The birthday picker relies on
 * isNumeric to check the stored string before splitting it.
 */
package tw.com.valrolin.ttch.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.zxing.integration.android.IntentIntegrator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tw.com.valrolin.cidtpayment.CaptureActivityAnyOrientation;
import tw.com.valrolin.cidtpayment.M11_I03_Family_Add;
import tw.com.valrolin.cidtpayment.a.PaymentResult;
import tw.com.valrolin.cidtpayment.a.a.MemberDao;
import tw.com.valrolin.cidtpayment.a.a.MemberRecord;
import tw.com.valrolin.cidtpayment.a.a.MemberRepository;
import tw.com.valrolin.ttch.Fragment.MainFragment;
import tw.com.valrolin.ttch.R;

public class AppUtils {
    //fragment
    public static String splashName="Splash";
    /**
     * mainName is the tag that showMainFragment both looks up and adds the main fragment under, so
     * the two uses must agree.
     */
    public static String mainName="Main";
    public static String webName="Web";

    //掃描
    public static void startBarcodeScan(Activity source) {
        // Starts the ZXing scan from the given activity on camera 0, in
        // CaptureActivityAnyOrientation, with a beep on success.
        IntentIntegrator scanIntentIntegrator = new IntentIntegrator(source);
        // formatList only wraps the names in an unmodifiable list, so only CODE_39 barcodes are
        // decoded.
        scanIntentIntegrator.setDesiredBarcodeFormats(BarcodeFormats.formatList("CODE_39"));
        scanIntentIntegrator.setCameraId(0);
        scanIntentIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        scanIntentIntegrator.setBeepEnabled(true);
        scanIntentIntegrator.initiateScan();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // comes first. The method returns true only when both isConnected and isAvailable hold.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isAvailable=false;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if(activeNetworkInfo.isAvailable())
                isAvailable = true;
        }
        return isAvailable;
    }

    public static boolean isNumeric(String str) {
        boolean result = true;
        try {
            // Integer.parseInt decides the result. An optional leading sign is accepted, and
            // anything outside int range fails, so "12345678901" returns false, as do null and "".
            int d = Integer.parseInt(str);
        } catch (NumberFormatException|NullPointerException nfe) {
            result = false;
        }
        return result;
    }

    /**
     * IntentIntegrator is subclassed here only to hold formatList. The constructor passes null as
     * the activity, so only the static helper is used.
     */
    public static class BarcodeFormats extends IntentIntegrator {
        public static List<String> formatList(String... formats) {
            return Collections.unmodifiableList(Arrays.asList(formats));
        }
        protected BarcodeFormats() {
            super(null);
        }
    }

    public static class CameraPermission {
        /**
         * Returns true only when CAMERA is already granted. Otherwise, on API 23 and up, it asks
         * through the fragment, and the answer arrives later in that fragment's
         * onRequestPermissionsResult with requestCode. Below API 23 it simply returns false.
         */
        public static boolean checkCameraPermission(Context context, Fragment fragment, int requestCode) {
            boolean isAccessible = false;
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fragment.requestPermissions(new String[]{
                                    Manifest.permission.CAMERA},
                            requestCode);
                }
            } else {
                isAccessible=true;
            }
            return isAccessible;
        }
    }

    public static class PackageChecker {
        public static boolean isPackageInstalled(Context context, String url) {
            return checkPackageInstalled(context, url);
        }

        private static boolean checkPackageInstalled(Context context, String url) {
            boolean installed = true;
            PackageManager pm = context.getPackageManager();
            try {
                // The argument is used as a package name. NameNotFoundException is the only signal
                // of absence, and GET_ACTIVITIES is just the lookup flag.
                pm.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            return installed;
        }
    }

    public static class DateFormatter {
        /**
         * Parses with oriFormat and formats with newFormat, both in the default locale, so
         * yyyyMMdd to yyyy/MM/dd only inserts slashes. If parsing fails, the stack trace is
         * printed and the current time from new Date() is formatted instead.
         */
        public static String reformatDate(String dateString, String oriFormat, String newFormat) {
            SimpleDateFormat ori_sdf = new SimpleDateFormat(oriFormat);
            Date birthDate = new Date();
            try {
                birthDate = ori_sdf.parse(dateString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SimpleDateFormat new_sdf = new SimpleDateFormat(newFormat);
            return new_sdf.format(birthDate);
        }
    }

    public static class FamilyPicker {
        /**
         * Reads all stored members into three parallel arrays under "familyID", "familyName" and
         * "familyKey". The key for each member is idType_idNumber_birthday.
         */
        public static HashMap<String, String[]> loadFamilies(Context context, int prevFamily, final ListenerHolder listener) {
            HashMap<String, String[]> familyMap = new HashMap<>();
            // The repository is released after listing, even when listing threw.
            MemberDao memberDao = new MemberRepository(context);
            List<MemberRecord> mList = null;
            try {
                mList = memberDao.listMembers();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mList != null && !mList.equals("")) {
                String[] famid = new String[mList.size()];
                String[] famname = new String[mList.size()];
                String[] famkey = new String[mList.size()];
                List<String> id = new ArrayList<>();
                List<String> name = new ArrayList<>();
                List<String> key = new ArrayList<>();
                // The three lists are filled in the same order, so index i in each refers to the
                // same member.
                for (int x = 0; x < mList.size(); x++) {
                    id.add(mList.get(x).getIdNumber());
                    name.add(mList.get(x).getName());
                    key.add(mList.get(x).getIdType()+"_"+
                            mList.get(x).getIdNumber()+"_"+
                            mList.get(x).getBirthday());
                }
                // An empty member list leaves familyMap empty, and the method then returns null.
                if (id.size() > 0) {
                    famid = id.toArray(new String[id.size()]);
                    famname = name.toArray(new String[name.size()]);
                    famkey = key.toArray(new String[key.size()]);
                    familyMap.put("familyID",famid);
                    familyMap.put("familyName",famname);
                    familyMap.put("familyKey",famkey);
                }
            }
            try {
                memberDao.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap<String, String[]> fMap;
            // With members present, the member at prevFamily (or at 0 if prevFamily is past the
            // end) is applied and reported to the listener at once. An exception there is printed,
            // and the map is still returned.
            if(familyMap.size()>0) {
                try {
                    applyFamily(context, prevFamily, familyMap, listener);
                    fMap= familyMap;
                } catch (Exception e) {
                    e.printStackTrace();
                    fMap = familyMap;
                }
            } else {
                fMap=null;
            }
            return fMap;
        }

        public static void showFamilyPicker(final Fragment fragment, final Context context, final String hospital, final int REQUESTCODE_M11_I03 ,HashMap<String, String[]> familyMap, final int prevFamily, final ListenerHolder listener) {
            // A null or empty map shows a dialog offering to add a member. OK starts
            // M11_I03_Family_Add with the hospital extra, with the result going to the fragment
            // under REQUESTCODE_M11_I03. Cancel does nothing.
            if (familyMap == null || familyMap.size() == 0) {
                new tw.com.valrolin.ttch.util.AlertDialogHelper(context).showDialogFull(-1, R.string.Pay_dialog_no_family, R.string.dialog_msg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(context, M11_I03_Family_Add.class);
                        Bundle b = new Bundle();
                        b.putString("hospital", hospital);
                        intent.putExtras(b);
                        fragment.startActivityForResult(intent, REQUESTCODE_M11_I03);
                    }
                }, R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            } else {
                // Otherwise the names are shown as single-choice items with prevFamily checked.
                // Tapping one applies that member and reports it, and the dialog is dismissed even
                // if applying threw.
                new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.Pay_dialog_title_family))
                        .setSingleChoiceItems(familyMap.get("familyName"), prevFamily, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                try {
                                    applyFamily(context,item,familyMap,listener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        }
        /**
         * An index past the end falls back to 0. The key is split on "_" into ID type, ID number and birthday,
         * so ids containing "_" would misalign the lookup.
         */
        private static void applyFamily(Context context,int item,HashMap<String,String[]> fMap,ListenerHolder l) {
            // The bound comes from familyName, whose length matches familyKey. For example, with 3
            // members an item of 5 becomes 0.
            if(item>(fMap.get("familyName").length-1))
                item=0;
            String[] familyKey = fMap.get("familyKey")[item].split("_");
            // A fresh repository is opened for each lookup and released before the found record is
            // used.
            MemberDao memberDao = new MemberRepository(context);
            MemberRecord mrd = null;
            try {
                mrd = memberDao.findMember(familyKey[0],familyKey[1],familyKey[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                memberDao.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copies the name, ID number, birthday and ID type into a new PaymentResult, then
            // passes it along with the index, which may have been reset.
            PaymentResult paymentResult = new PaymentResult();
            paymentResult.name = mrd.getName();
            paymentResult.idNumber = mrd.getIdNumber();
            paymentResult.birthday = mrd.getBirthday();
            paymentResult.idType = mrd.getIdType();
            l.notifyListener(paymentResult,item);
        }
    }
    public static class BirthdayPicker {
        public static void showBirthdayPicker(final Activity activity,final String prevBirth,final simonvt.net.holopicker.PickerListener listener) {

            int mYear, mMonth,mDay;

            final int iBirthLen = 8;

            //西元
            Calendar c = Calendar.getInstance();
            // With no usable previous birthday, the picker opens on day 15 of month index 6, forty
            // years before the current year.
            mYear = c.get(Calendar.YEAR) - 40;

            mMonth = 6;
            mDay = 15;

            //把原始生日分解成 年月日,預設開啟日期
            if (prevBirth != null && !prevBirth.equals("") && prevBirth.length() == iBirthLen && isNumeric(prevBirth)) {
                mYear = Integer.valueOf(prevBirth.substring(0, 4));
                // The month digits are shifted down by one to match the zero-based scale of the
                // default 6, so digits 07 give month index 6.
                mMonth = Integer.valueOf(prevBirth.substring(4, 6)) - 1;
                mDay = Integer.valueOf(prevBirth.substring(6, 8));
            }

            // The dialog is shown through the activity's platform FragmentManager, not the support
            // one, and the listener is attached after show.
            final simonvt.net.holopicker.PickerDialogFragment bDialog = simonvt.net.holopicker.PickerDialogFragment.newDateInstance(mYear, mMonth, mDay);

            // Launch picker
            bDialog.show(activity.getFragmentManager(), "dialog");

            // Set Callback when user picks value & press "OK button"
            bDialog.setCallback(listener);
        }
    }

    public static class IdTypeSpinner {
        public static void setupIdTypeSpinner(Spinner idType, final Context context) {
            // Fills the spinner from the idTypes_Label array and preselects the second label, at
            // index 1.
            String[] arrayOfIdTypes = context.getResources().getStringArray(R.array.idTypes_Label);
            ArrayAdapter<String> adapterIdType = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item, arrayOfIdTypes);
            adapterIdType
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            idType.setPrompt(context.getString(R.string.idType_label));
            idType.setAdapter(adapterIdType);
            idType.setSelection(1);
        }
    }

    public static class EditTextFilters {
        public static void setupIdInput(EditText identity) {
            identity.setInputType(InputType.TYPE_CLASS_TEXT);
            identity.setEllipsize(TextUtils.TruncateAt.END);
            identity.setMaxLines(1);
            InputFilter idCharFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // An insertion passes only when every character is an ASCII letter, digit or
                    // space. Otherwise the whole inserted text is dropped, so a pasted ID
                    // containing a hyphen inserts nothing. Deletions, which have an empty source,
                    // still go through.
                    if (source.equals("") || source.toString().matches("[0-9a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }
            };
            // Filters run in array order: the character check, then the 10-character limit, then
            // uppercasing. For example, typing a1b2 shows A1B2.
            identity.setFilters(new InputFilter[]{idCharFilter, new InputFilter.LengthFilter(10), new InputFilter.AllCaps()});
        }
    }

    public static class LocationSettings {
        /**
         * Reconnects the client, then asks for location settings suitable for a request with a 30
         * s interval and a 5 s fastest interval. The outcome is delivered to resultCallback.
         */
        public static void requestLocationSettings(Context context, GoogleApiClient apiClient, ResultCallback<LocationSettingsResult> resultCallback) {
            apiClient.connect();
            LocationRequest request = LocationRequest.create();
            // checkLocationSettings tests the device against this low-power priority and these
            // intervals.
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            request.setInterval(30000L);
            request.setFastestInterval(5000L);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);

            // setAlwaysShow makes the settings dialog, when a resolution is needed, appear without
            // its "never" choice.
            builder.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(resultCallback);
        }
    }

    public static class Stopwatch {
        public static long now() {
            return System.currentTimeMillis();
        }

        public static double logElapsed(String tag, long start) {
            // The cast makes the division by 1000 use doubles, so 1500 ms since start logs and
            // returns 1.5 rather than 1. start should come from now().
            double mark = (double)(now() - start) / 1000;
            Log.v(tag, String.valueOf(mark));
            return mark;
        }
    }
    public static class MainFragmentLoader {
        /**
         * Shows the main fragment under the mainName tag. An existing fragment that passes isAdded() is
         * reused, and otherwise a new one is added to R.id.fragment. The optional fragment is
         * removed in the same transaction.
         */
        public static void showMainFragment(FragmentManager manager,boolean add2backstack,Fragment fragment) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in,R.anim.fade_out);
            Fragment mainFragment = manager.findFragmentByTag(mainName);
            if (mainFragment != null) {            // fragment 存在
                // switch 至 Home
                if (mainFragment.isAdded()) {
                    transaction.show(mainFragment);
                } else {
                    mainFragment = MainFragment.newInstance();
                    transaction.add(R.id.fragment, mainFragment,mainName);
                }
            } else {        // 還沒用過 fragment 的情況
                // add and switch 至 Home
                mainFragment = MainFragment.newInstance();
                transaction.add(R.id.fragment, mainFragment,mainName);
            }

            // With add2backstack, Back reverses the whole transaction, including the removal of
            // fragment.
            if(add2backstack) {
                transaction.addToBackStack(null);
            }
            if(fragment!=null) {
                transaction.remove(fragment);
            }

            // Only logs the names already on the back stack. This runs before the commit, so this
            // transaction's entry is not listed.
            for(int entry = 0; entry <manager.getBackStackEntryCount(); entry++){
                Log.v("backStack ", "Found fragment: " + manager.getBackStackEntryAt(entry).getName());
            }

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitAllowingStateLoss lets this run after the activity has saved its state, at the
            // cost of losing the change if that state is restored.
            transaction.commitAllowingStateLoss();
        }
    }
}
