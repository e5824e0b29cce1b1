/*
 * Static helpers shared by the payment screens: timestamp and date-string conversion, error-code
 * lookup into message resources, dialog, toast and spinner setup, ID length checks, network status
 * and a date picker launcher. The error lookups expect each code array and its message array to
 * line up by index. The date helpers parse with SimpleDateFormat and use the current time when
 * parsing fails.
 */
package tw.com.valrolin.cidtpayment.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tw.com.valrolin.cidtpayment.R;

public class AppUtils {

   public static String currentDateTime() {
      // "HH" is the 24-hour clock, so 14:05 and 02:05 give different digits.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      return sdf.format(new Date());
   }

   /**
    * Returns message unchanged for the code ErrUser; for any other code it returns the errMsg
    * entry at the index where errCodes matches, so rtnCode must not be null in that branch.
    */
   public static String getErrorMessage(Context context, String rtnCode,
         String message) {
      String outMsg = message;
      if (!"ErrUser".equals(rtnCode)) {

         String[] errCodes = context.getResources().getStringArray(
               R.array.errCodes);
         String[] errMsg = context.getResources().getStringArray(
               R.array.errMsg);

         int index = 0;
         // The loop does not stop at a match, so with duplicate codes the last one wins; with no
         // match index stays 0 and the first message is used.
         for (int i = 0; i < errCodes.length; i++) {
            if (rtnCode.equals(errCodes[i])) {
               index = i;
            }
         }
         outMsg = errMsg[index];
      }
      return outMsg;
   }

   /**
    * Parses dateString as yyyyMMdd, formats it with format and appends a weekday name from one of
    * five resource arrays chosen by type; type 99 returns the formatted date alone, and any other
    * unlisted type uses the first array.
    */
   public static String formatWeekdayDate(Context context, String dateString,
         String format, int type) {
      SimpleDateFormat inSdf = new SimpleDateFormat("yyyyMMdd");
      Date dateObj = new Date();
      try {
         // On a ParseException dateObj keeps the current date, so a bad string yields today's date
         // instead of an error.
         dateObj = inSdf.parse(dateString);
      } catch (ParseException e) {
         e.printStackTrace();
      }

      String[] weekdays = context.getResources().getStringArray(
            R.array.PaymentWeekdayType1);
      switch (type) {
      case 1:
         weekdays = context.getResources().getStringArray(
               R.array.PaymentWeekdayType1);
         break;
      case 2:
         weekdays = context.getResources().getStringArray(
               R.array.PaymentWeekdayType2);
         break;
      case 3:
         weekdays = context.getResources().getStringArray(
               R.array.PaymentWeekdayType3);
         break;
      case 4:
         weekdays = context.getResources().getStringArray(
               R.array.PaymentWeekdayType4);
         break;
      case 5:
         weekdays = context.getResources().getStringArray(
               R.array.PaymentWeekdayType5);
         break;
      }
      SimpleDateFormat outSdf = new SimpleDateFormat(format);
      String outDateString = outSdf.format(dateObj);
      // getDay counts from Sunday as 0, so each weekday array is indexed from 0 to 6.
      String weekdayString = weekdays[dateObj.getDay()];
      outDateString = (type == 99) ? outDateString : outDateString + " "
            + weekdayString;

      return outDateString;
   }

   public static String convertDateFormat(Context context, String dateString,
         String inFormat, String outFormat) {
      SimpleDateFormat inSdf = new SimpleDateFormat(inFormat);
      Date dateObj = new Date();
      try {
         // Any failure, including a null dateString, is caught and the current date is formatted
         // instead.
         dateObj = inSdf.parse(dateString);
      } catch (Exception e) {
         e.printStackTrace();
      }
      SimpleDateFormat outSdf = new SimpleDateFormat(outFormat);
      String outDateString = outSdf.format(dateObj);
      return outDateString;
   }

   /**
    * Expects at least yyyyMMdd: the first four digits less 1911, padded to three digits, then
    * month and day, so a year of 1999 gives 088. Shorter input throws
    * StringIndexOutOfBoundsException.
    */
   public static String toRocDate(String adDate) {
      String year = adDate.substring(0, 4);
      String date = adDate.substring(4, 8);
      int rocYear = Integer.valueOf(year) - 1911;
      DecimalFormat df = new DecimalFormat("000");
      String rocDate = df.format(rocYear) + date;
      return rocDate;
   }

   /**
    * Hands errMsg back to the calling activity under the extra key errMsg with result code
    * RESULT_OK, so the caller tells an error apart by that extra.
    */
   public static void finishWithError(Activity act, Class cl, String errMsg) {

      Intent result = new Intent(act, cl);
      Bundle bundle = new Bundle();
      bundle.putString("errMsg", errMsg);
      result.putExtras(bundle);
      act.setResult(Activity.RESULT_OK, result);
      act.finish();
   }

   public static void showToast(Context context, String message) {
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
   }

   /**
    * Same lookup as getErrorMessage but against PaymentErrCodes and PaymentErrMsg, with the same
    * fallback to the first message; the text goes into the caller's builder with an OK button and
    * is shown.
    */
   public static void showErrorDialog(Context context, String rtnCode,
         String message, AlertDialog.Builder dialogBuilder) {
      String[] errCodes = context.getResources().getStringArray(
            R.array.PaymentErrCodes);
      String[] errMsg = context.getResources().getStringArray(
            R.array.PaymentErrMsg);

      if ("ErrUser".equals(rtnCode)) {
         dialogBuilder.setMessage(message);
      } else {
         int index = 0;
         for (int i = 0; i < errCodes.length; i++) {
            if (rtnCode.equals(errCodes[i])) {
               index = i;
            }
         }
         dialogBuilder.setMessage(errMsg[index]);
      }
      dialogBuilder.setNegativeButton(android.R.string.ok, null);
      dialogBuilder.create();
      dialogBuilder.show();
   }

   public static void setupIdTypeSpinner(Spinner spinner, Context context) {
      String[] idArrayStr = context.getResources().getStringArray(
            R.array.idTypes);
      ArrayAdapter<String> idAdapter = new ArrayAdapter<String>(context,
            R.layout.spinner_style, idArrayStr);
      idAdapter
            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      spinner.setPrompt(context.getString(R.string.id_type));
      spinner.setAdapter(idAdapter);
      // Position 1 preselects the second ID type, so idTypes must hold at least two entries.
      spinner.setSelection(1);
   }

   /**
    * Types 1 to 3 need an exact length of 8 or 10, type 4 needs at least 8, and every other type
    * passes; the characters themselves are not checked.
    */
   public static boolean validateLength(int idType, String id) {
      switch (idType) {
      case 1:
         if (id.length() != 8) {
            return false;
         }
         break;
      case 2:
         if (id.length() != 10) {
            return false;
         }
         break;
      case 3:
         if (id.length() != 10) {
            return false;
         }
         break;
      case 4:
         if (id.length() < 8) {
            return false;
         }
         break;
      default:
         break;
      }
      return true;
   }

   public static boolean isNetworkAvailable(Context context) {
      ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();
      if (info == null || !info.isConnected())
         return false;
      return info.isAvailable();
   }

   /**
    * Only 7-character strings are converted, as the first three digits plus 1911 followed by the
    * last four characters, so a leading 099 becomes 2010. Any other length comes back as given,
    * and non-digits in the first three throw NumberFormatException.
    */
   public static String toAdDate(String date) {
      if (date.length() == 7) {
         String y = date.substring(0, 3);
         System.out.println(y);
         String d = date.substring(3, 7);
         System.out.println(d);
         date = Integer.toString(Integer.valueOf(date.substring(0, 3)) + 1911)
               + date.substring(3, 7);
      }
      return date;
   }

   /**
    * True only when Integer.parseInt accepts the string, so values beyond the int range, decimals
    * and null all give false.
    */
   public static boolean isNumeric(String str) {
      try {
         Integer.parseInt(str);
      } catch (NumberFormatException nfe) {
         return false;
      } catch (NullPointerException npe) {
         return false;
      }
      return true;
   }

   public static class DatePickerHelper {

      public static void showDatePicker(Activity activity, String date,
            simonvt.net.holopicker.PickerListener listener) {
         // With no usable date, the picker opens at 15 July (month 6 counts from 0), forty years
         // before the current year.
         int hintYear = Calendar.getInstance().get(Calendar.YEAR) - 40;

         int year = hintYear;
         int month = 6;
         int day = 15;
         // An 8-digit string is read as yyyyMMdd, with the month moved to the 0-based form the
         // picker takes.
         if (date != null && !date.equals("") && date.length() == 8
               && isNumeric(date)) {
            year = Integer.valueOf(date.substring(0, 4));
            month = Integer.valueOf(date.substring(4, 6)) - 1;
            day = Integer.valueOf(date.substring(6, 8));
         }
         simonvt.net.holopicker.PickerDialogFragment pd = simonvt.net.holopicker.PickerDialogFragment.newDateInstance(year, month, day);
         pd.show(activity.getFragmentManager(), "dialog");
         pd.setCallback(listener);
      }
   }

}
