/*
 * Builds one statistics page: a row per key of the audio or video string array, then fills the
 * values when the interaction's asynchronous read completes. The fragment relies on its host being
 * an AbstractInteractionActivity whose interaction is set, and AudioCallActivity opens the dialog
 * only then. Values are matched to rows by position, so the order of each array must follow the
 * argument order of its showValues call.
 */
package com.jaltatia.oceanareferenceclient.click2call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltatia.oceanareferenceclient.R;
import com.jaltatia.oceanareferenceclient.interactions.AbstractInteractionActivity;
import com.jaltatia.ocs.Services.Statistics.AudioDetails;
import com.jaltatia.ocs.Services.Statistics.Callbacks.AudioDetailsCallback;
import com.jaltatia.ocs.Services.Statistics.Callbacks.VideoDetailsCallback;
import com.jaltatia.ocs.Services.Statistics.VideoDetails;
import com.jaltatia.ocs.Services.Work.Interactions.AbstractInteraction;

/**
 * One page of call statistics: a row per entry of the audio or video stats array, with the
 * values read through the interaction of its AbstractInteractionActivity. The fragment manager
 * re-creates it with its arguments when the activity is re-created.
 */
public class MediaStatisticsFragment extends Fragment {

    /** Argument: true for the video page, false for the audio one. */
    static final String ARGUMENT_VIDEO = "video";

    /**
     * Row container shared by onCreateView, which fills it with keys, and the read callbacks,
     * which fill in the values later.
     */
    private LinearLayout mRows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read from the arguments, so a page re-created by the fragment manager shows the same
        // kind.
        boolean video = getArguments().getBoolean(ARGUMENT_VIDEO);
        AbstractInteraction interaction = ((AbstractInteractionActivity) getActivity()).getInteraction();
        mRows = (LinearLayout) inflater.inflate(R.layout.fragment_media_statistics, container, false);
        String[] keys = getResources().getStringArray(video ? R.array.video_call_stats_array : R.array.audio_call_stats_array);
        // Key rows are added first, so the values have rows to land in when the read completes.
        for (String key : keys) {
            View row = inflater.inflate(R.layout.item_stats, mRows, false);
            ((TextView) row.findViewById(R.id.tvStatsKey)).setText(key);
            mRows.addView(row);
        }
        if (video) {
            interaction.readVideoDetails(new VideoDetailsCallback() {
                @Override
                public void readComplete(VideoDetails details) {
                    // Four video values fill the first four rows in this order.
                    showValues(details.getTransmitFrameRate(), details.getTransmitBitRate(),
                            details.getReceiveFrameRate(), details.getReceiveBitRate());
                }
            });
        } else {
            interaction.readAudioDetails(new AudioDetailsCallback() {
                @Override
                public void readComplete(AudioDetails details) {
                    // Seven audio values fill the first seven rows in this order.
                    showValues(details.getCodec(), details.getPacketsTransmitted(), details.getPacketsReceived(),
                            details.getRoundTripTimeMillis(), details.getAverageJitterReceivedMillis(),
                            details.getAverageJitterTransmittedMillis(), details.getCurrentPacketLossRate());
                }
            });
        }
        return mRows;
    }

    /**
     * Runs through the row container's post so the update happens on the UI thread, whichever
     * thread the callback used.
     */
    private void showValues(final Object... values) {
        mRows.post(new Runnable() {
            @Override
            public void run() {
                // Fills only as many rows as there are both values and rows. With 7 values and 5
                // keys the last 2 values are dropped, and with 9 keys the last 2 rows stay empty.
                for (int i = 0; i < values.length && i < mRows.getChildCount(); i++) {
                    ((TextView) mRows.getChildAt(i).findViewById(R.id.tvStatsValue)).setText(String.valueOf(values[i]));
                }
            }
        });
    }
}
