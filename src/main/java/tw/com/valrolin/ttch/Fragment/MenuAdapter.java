/*
 * Builds a RecyclerView menu whose rows show each Credentials entry's username and whose click is
 * routed by its password field, which holds a target rather than a secret. A click goes through
 * onItemClicked: web addresses open a WebViewFragment, two fixed names open the check-in flow or a
 * payment-type dialog, and any other name that resolves to a class starts the PaymentMain
 * activity. The dialog and check-in paths end in navigate, which swaps the shared R.id.fragment
 * container and adds the change to the back stack. The check-in path casts the constructor context
 * to MainActivity, so that context must be the hosting MainActivity.
 */
package tw.com.valrolin.ttch.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tw.com.valrolin.ttch.MainActivity;
import tw.com.valrolin.ttch.MyApp;
import tw.com.valrolin.ttch.PayMentActivities.PaymentMain;
import tw.com.valrolin.ttch.R;
import tw.com.valrolin.ttch.model.Credentials;
import tw.com.valrolin.ttch.util.AlertDialogHelper;
import tw.com.valrolin.ttch.util.AppUtils;
import tw.com.valrolin.ttch.util.Listeners;

public class MenuAdapter
    extends
        RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

  /**
   * Stored as given; the row count and click routing both read this list at the time they run.
   */
  private final List<Credentials> items;
  private Context context;
  private AlertDialogHelper dialogHelper;

  public MenuAdapter(Context context,
      List<Credentials> items) {
    this.context = context;
    this.items = items;

    dialogHelper = new AlertDialogHelper(this.context);
  }

  /**
   * Picks the route from the row's password value, which must be non-null because startsWith is
   * called on it. Example: a value with the https scheme passes startsWith("http") and, with a
   * network, replaces the container with that page titled by the row's username. With no network,
   * only a message dialog appears.
   */
  private void onItemClicked(View v, int pos) {
    String url = items.get(pos).password;

    // The row view's context drives the fragment manager and the Intent here, while the
    // constructor context feeds the network check and the resource strings.
    AppCompatActivity ac = (AppCompatActivity) v.getContext();

    if (url.startsWith("http")) {
      if(!AppUtils.isNetworkAvailable(context)){
        dialogHelper.showMessage(R.string.dialog_msg_internet_disabled);
      }else{
        FragmentTransaction transaction = ac.getSupportFragmentManager()
            .beginTransaction();

        // Replace whatever is in the fragment_container view with
        // this fragment
        // and add the transaction to the back stack so the user
        // can
        // navigate back
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(R.anim.fade_in,
            R.anim.fade_out);
        // Replace rather than add, so the web page takes over the container; the back-stack entry
        // lets WebViewFragment's back handling pop back to this menu.
        transaction.replace(
            R.id.fragment,
            WebViewFragment.newInstance(
                items.get(pos).password,
                items.get(pos).username))
            .addToBackStack(null);
        // Commit the transaction
        transaction.commit();
      }
    } else {
      // Exact, case-sensitive names; any other non-http value falls through to the class lookup.
      if (url.equals("CheckInFragment")) {
        this.openAppointment();
      } else {
        if (url.equals("PaymentMain")) {
          this.showPaymentOptions();

        } else {
          // Class.forName throws when packagePrefix plus the name is not a class, and the catch
          // then only prints the trace, so an unknown name opens nothing.
          try {
            // Only continues if the named class exists
            Class.forName(MyApp.packagePrefix + url);
            // Whatever class name matched, the activity started is always PaymentMain, the payment
            // home, with the hospital extras.
            Intent intent = new Intent(ac,
                PaymentMain.class);

            Bundle bundle2 = new Bundle();
            // hospitalID is fixed at "1" and the name comes from the app title resource, whichever
            // class name matched.
            bundle2.putString("hospitalID", "1");
            bundle2.putString("hospitalName", context.getString(R.string.main_title));
            intent.putExtras(bundle2);

            ac.startActivity(intent);

          }catch (Exception e){
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Two-button dialog: the account option shows the payment query screen in this activity, and the
   * credit card option hands off to another app named by a string resource. Cancelling does
   * nothing.
   */
  private void showPaymentOptions() {
    dialogHelper.showDialogFull(R.string.APP_Payment_Type_Select, R.string.APP_Payment_Tip,
        R.string.APP_Payment_Type_Account, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        navigate(Destination.Payment);
      }
    }, R.string.APP_Payment_Type_CreditCard, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        String addr=context.getString(R.string.APP_Detect_App_cphealthcare);
        // If that app is installed it is launched directly; otherwise the user is sent to its
        // store listing.
        boolean isInstalled = AppUtils.PackageChecker.isPackageInstalled(MenuAdapter.this.context, addr);

        if(isInstalled){
          Intent LaunchIntent =  context.getPackageManager().getLaunchIntentForPackage(addr);
          context.startActivity(LaunchIntent);
        }else{

          Intent in = new Intent(Intent.ACTION_VIEW,Uri.parse(context.getString(R.string.APP_URI_Market)+addr));

          PackageManager packageManager = context.getPackageManager();
          packageManager.queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY);
          // The first store URI is started only if some activity resolves it, which avoids an
          // ActivityNotFoundException; the second URI is started without that check.
          if (in.resolveActivity(packageManager) != null) {
            context.startActivity(in);
          }else{

            Intent  intentNew = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.APP_URI_Market_2)+addr));
            context.startActivity(intentNew);
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {

      }

    });
  }

  /**
   * MainActivity runs the callback once its location permission check completes, and only then is
   * the check-in screen shown.
   */
  private void openAppointment() {
    Listeners.Callback callback = new Listeners.Callback() {

      @Override
      public void onDone() {
        navigate(Destination.Appointment);
      }
    };

    ((MainActivity) context).checkLocationPermission(callback);
  }

  /**
   * Uses the constructor context as the activity, so that context has to be an AppCompatActivity.
   */
  public void navigate(Destination destination) {
    // Get reference to the activity
    AppCompatActivity ac = (AppCompatActivity) context;
    // Begin a transaction on the support fragment manager
    FragmentTransaction transaction = ac.getSupportFragmentManager()
        .beginTransaction();
    switch (destination) {
      case Appointment:
        transaction.replace(R.id.fragment,
            CheckInFragment.newInstance()).addToBackStack(null);
        break;
      case Payment:
        transaction.replace(
            R.id.fragment,
            tw.com.valrolin.ttch.PayMentActivities.query.PaymentQueryFragment
                .newInstance()).addToBackStack(null);
        break;
      default:
        break;
    }
    // Unlike commit, this does not throw when the activity has already saved its state, as can
    // happen when the call comes from a dialog or permission callback; the change may then be lost
    // on restore.
    transaction.commitAllowingStateLoss();
  }

  @Override
  public MenuViewHolder onCreateViewHolder(ViewGroup parent,
      int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.fragment_main_list_item, parent,
            false);
    return new MenuViewHolder(view);
  }

  @Override
  public void onBindViewHolder(MenuViewHolder holder,
      final int position) {
    // The row shows the username, the same value that becomes the web page title.
    holder.titleView.setText(items.get(position).username);

    holder.itemView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // position is the index captured at bind time, looked up in items again when the row is
        // clicked.
        onItemClicked(v, position);
      }

    });
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public class MenuViewHolder
      extends
          RecyclerView.ViewHolder {
    public final View itemView;
    public final TextView titleView;

    public MenuViewHolder(View v) {
      super(v);
      itemView = v;
      titleView = (TextView) v.findViewById(R.id.menu_title);
    }
  }

  /**
   * Screens that navigate can show; its default branch would commit an empty transaction.
   */
  private enum Destination {
    Appointment,
    Payment
  }
}
