/*
 * Payment home screen with two buttons, both handled by onClick. It reads hospitalID and
 * hospitalName from the host activity's intent, falling back to "1" and the app's main_title
 * string. It then starts either the ID entry screen or the settings screen. The two targets read
 * the hospital id under different extra keys, "hospitalID" and "hospital", while both get
 * "hospitalName".
 */
package tw.com.valrolin.ttch.PayMentActivities.query;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.valrolin.cidtpayment.M10_I02_ID_Enter;
import tw.com.valrolin.cidtpayment.M11_I01_My_Setting;
import tw.com.valrolin.ttch.R;

/**
 * Payment home: opens the payment module's fee query and settings screens with the hospital
 * extras each of them reads. The hospital comes from the host's intent, or the app's own.
 */
public class PaymentQueryFragment extends Fragment implements View.OnClickListener {

    public static PaymentQueryFragment newInstance() {
        return new PaymentQueryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_query, container, false);
        rootView.findViewById(R.id.btn_payment_query).setOnClickListener(this);
        rootView.findViewById(R.id.btn_payment_setting).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        Intent hostIntent = getActivity().getIntent();
        // Only a missing extra (null) selects the fallback. An empty string is passed on
        // unchanged.
        String hospitalId = hostIntent.getStringExtra("hospitalID") != null ? hostIntent.getStringExtra("hospitalID") : "1";
        String hospitalName = hostIntent.getStringExtra("hospitalName") != null ? hostIntent.getStringExtra("hospitalName") : getString(R.string.main_title);
        Intent intent;
        if (v.getId() == R.id.btn_payment_query) {
            intent = new Intent(getActivity(), M10_I02_ID_Enter.class);
            intent.putExtra("hospitalID", hospitalId);
        } else {
            intent = new Intent(getActivity(), M11_I01_My_Setting.class);
            intent.putExtra("hospital", hospitalId);
        }
        intent.putExtra("hospitalName", hospitalName);
        startActivity(intent);
    }
}
