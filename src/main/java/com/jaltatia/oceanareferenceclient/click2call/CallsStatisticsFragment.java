/*
 * Dialog fragment that shows call statistics as swipeable tabs. It inflates its layout, then takes
 * the interaction type from the host activity and uses it to build a pager adapter. The tab strip
 * is then linked to the pager so tabs and pages stay in step.
 */
package com.jaltatia.oceanareferenceclient.click2call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.jaltatia.oceanareferenceclient.R;
import com.jaltatia.oceanareferenceclient.interactions.AbstractInteractionActivity;
import com.jaltatia.oceanareferenceclient.utils.Logger;
import com.google.android.material.tabs.TabLayout;

public class CallsStatisticsFragment extends DialogFragment {

    private static final String TAG = CallsStatisticsFragment.class.getSimpleName();
    private Logger mLogger = Logger.getLogger(TAG);

    CallStatsPagerAdapter callStatsPagerAdapter;
    ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_statistics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host must be an AbstractInteractionActivity; any other host makes this cast throw
        // ClassCastException.
        AbstractInteractionActivity abstractInteractionActivity = (AbstractInteractionActivity) getActivity();
        int interactionType = abstractInteractionActivity.getInteractionType();

        // The child fragment manager is used because the pages are nested inside this dialog's own
        // view, not the activity's.
        callStatsPagerAdapter = new CallStatsPagerAdapter(this.getChildFragmentManager(), interactionType, abstractInteractionActivity);

        viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(callStatsPagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Tabs follow the pager's page count and selection, and take their titles from the
        // adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }
}
