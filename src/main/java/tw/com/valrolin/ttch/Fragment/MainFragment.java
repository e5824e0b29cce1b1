/*
 * Home menu screen: sets the host toolbar title, hides the right toolbar button, and fills a
 * two-column grid from two parallel string arrays pairing menu titles with actions, which
 * MenuAdapter receives with the activity. Tapping the hospital area opens the link_hospital string
 * through ACTION_VIEW. After layout, the grid's width is set to 90% of the display width. The
 * activity's left layout is made visible in onStart and hidden again in onResume.
 */
package tw.com.valrolin.ttch.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import tw.com.valrolin.ttch.R;
import tw.com.valrolin.ttch.model.Credentials;
import tw.com.valrolin.ttch.util.GridSpacingDecoration;

public class MainFragment extends Fragment {
    /**
     * Belongs to the host activity, not this fragment's layout, and may be null if the activity
     * lacks that view.
     */
    private FrameLayout leftLayout;
    private ImageView headerImage;
    private FirebaseAnalytics analytics;

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TextView title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        if (title != null) title.setText(R.string.Main_Title);

        //左側漢堡按鈕區塊
        leftLayout = (FrameLayout) getActivity().findViewById(R.id.layout_left);
        AppCompatTextView nvRightBtn = (AppCompatTextView) getActivity().findViewById(R.id.nv_right);
        if (nvRightBtn != null) nvRightBtn.setVisibility(View.INVISIBLE);

        View rootView = inflater.inflate(R.layout.fragment_main_list, container, false);

        FrameLayout layoutSelectHospital = (FrameLayout) rootView.findViewById(R.id.layout_select_hospital);
        layoutSelectHospital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivity throws when no installed app handles the link; the catch keeps the
                // tap from crashing the screen.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_hospital)));
                    startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        headerImage = (ImageView) rootView.findViewById(R.id.layout_header);
        // Set the adapter
        if (rootView instanceof RelativeLayout) {
            Context context = rootView.getContext();
            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);

            // Posted so it runs after layout, once the recycler view has LayoutParams to change.
            headerImage.post(new Runnable() {
                @Override
                public void run() {
                    //get lp from recyclerview
                    ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    // For example, a 1080-pixel-wide display gives the grid a width of 972.
                    lp.width = Double.valueOf(width * 0.9).intValue();
                    recyclerView.setLayoutParams(lp);
                }
            });

            recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
            recyclerView.addItemDecoration(new GridSpacingDecoration(2, 20, false));
            // Stays null if reading the first array throws, and MenuAdapter then receives null.
            List<Credentials> data = null;
            Resources res = getResources();
            try {
                String[] rawData;
                String[] rawValue;
                //台北市
                rawData = res.getStringArray(R.array.main_menu_title_taipei);
                rawValue = res.getStringArray(R.array.main_menu_action_taipei);
                data = new ArrayList<>();

                Credentials cridentials;
                int len = rawData.length;
                // The loop follows the title array's length; if the action array is shorter, the
                // index error is caught and the items added so far are kept.
                for (int i = 0; i < len; i++) {
                    //將選單標題與動作放入class Credentials
                    cridentials = new Credentials();
                    // The menu title goes into username and the action string into password.
                    cridentials.username = rawData[i];
                    cridentials.password = rawValue[i];
                    data.add(cridentials);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            recyclerView.setAdapter(new MenuAdapter(getActivity(), data));
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAnalytics();
        if (getArguments() != null) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onResume follows onStart, so the left layout is visible only briefly and hidden while
        // this screen is resumed.
        if (leftLayout != null) leftLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (leftLayout != null) leftLayout.setVisibility(View.GONE);
    }

    /**
     * Null-guarded, so repeated onCreate calls on the same instance reuse one analytics instance.
     */
    private void initAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(getContext());
        }
    }
}
