package tw.com.valrolin.ttch.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.valrolin.ttch.R;
import tw.com.valrolin.ttch.util.AppUtils;

/**
 * Shows a splash layout, then after a fixed delay reveals the toolbar and loads the main fragment.
 */
public class SplashFragment extends Fragment {
    /**
     * Delay in milliseconds: 3000 ms, or 3 seconds.
     */
    private static int SPLASH_DELAY_MS = 3000;

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        return fragment;
    }

    /**
     * Hands over to the main fragment loader.
     * @param homeFragment not used
     */
    private void proceedToHome(Fragment homeFragment) {
        // The argument passed to this method is ignored; the splash fragment itself is handed to
        // the loader.
        AppUtils.MainFragmentLoader.showMainFragment(getActivity().getSupportFragmentManager(),
            false,
            this
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview =inflater.inflate(R.layout.fragment_splash, container, false);

        Handler handler = new Handler();
        // This callback is not cancelled when the fragment leaves; once it is detached from its
        // host the callback does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                // Finish this fragment and go to the home fragment
                View toolbar = getActivity().findViewById(R.id.my_toolbar);
                toolbar.setVisibility(View.VISIBLE);
                proceedToHome(MainFragment.newInstance());
            }
        }, SPLASH_DELAY_MS);

        return rootview;
    }
}
