/*
 * Supplies the statistics dialog's pages: one audio page, plus a video page at position 1 for a
 * video interaction. Each page is a MediaStatisticsFragment told by a boolean argument which kind
 * to show. Titles come from the activity's string resources.
 */
package com.jaltatia.oceanareferenceclient.click2call;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jaltatia.oceanareferenceclient.R;
import com.jaltatia.oceanareferenceclient.interactions.AbstractInteractionActivity;

/**
 * The pages of the call statistics dialog: audio, and video for a video interaction. Each page
 * reads the interaction through the activity, which keeps it when it is re-created.
 */
public class CallStatsPagerAdapter extends FragmentPagerAdapter {

    private final int mInteractionType;
    private final AbstractInteractionActivity mActivity;

    public CallStatsPagerAdapter(FragmentManager fragmentManager, int interactionType,
                                 AbstractInteractionActivity activity) {
        // Only the page on screen is resumed, and the others stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mInteractionType = interactionType;
        mActivity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle arguments = new Bundle();
        // Position 1 exists only when getCount returns 2, so that page is video only for a video
        // interaction.
        arguments.putBoolean(MediaStatisticsFragment.ARGUMENT_VIDEO, position == 1);
        Fragment page = new MediaStatisticsFragment();
        page.setArguments(arguments);
        return page;
    }

    @Override
    public int getCount() {
        // VIDEO_INTERACTION gives 2 pages and any other type gives 1.
        return mInteractionType == AbstractInteractionActivity.VIDEO_INTERACTION ? 2 : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mActivity.getString(position == 1 ? R.string.video_statistics : R.string.audio_statistics);
    }
}
