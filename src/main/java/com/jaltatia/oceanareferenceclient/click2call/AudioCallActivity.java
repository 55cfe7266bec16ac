/*
 * Drives one click-to-call audio interaction from launch to end. onCreate either takes over an
 * interaction retained across a configuration change, or builds fresh SDK settings from shared
 * preferences and fetches a token on a worker thread. createInteraction builds the interaction,
 * and the connected callback starts it along with the one-second timer. SDK callbacks update the
 * state text, stop the timer and disable the end-call button. onDestroy hands the interaction to
 * the next instance on a rotation and discards it otherwise; the main-thread handler, mInteraction
 * and mStarted are shared by all these steps.
 */
package com.jaltatia.oceanareferenceclient.click2call;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.oceanareferenceclient.R;
import com.jaltatia.oceanareferenceclient.authorization.ResponseListener;
import com.jaltatia.oceanareferenceclient.interactions.AbstractInteractionActivity;
import com.jaltatia.oceanareferenceclient.utils.Logger;
import com.jaltatia.oceanareferenceclient.utils.view.ViewHandler;
import com.jaltatia.ocs.Base.DTO.ConfigDTO;
import com.jaltatia.ocs.Base.DTO.WorkDTO;
import com.jaltatia.ocs.Config.Config;
import com.jaltatia.ocs.Config.WebGatewayConfiguration;
import com.jaltatia.ocs.Exceptions.AuthorizationTokenException;
import com.jaltatia.ocs.Services.Work.Enums.InteractionError;
import com.jaltatia.ocs.Services.Work.Enums.InteractionState;
import com.jaltatia.ocs.Services.Work.Interactions.AbstractInteraction;
import com.jaltatia.ocs.Services.Work.Interactions.AudioInteraction;
import com.jaltatia.ocs.Services.Work.Interactions.CallQualityNotification;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.AudioInteractionListener;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.ConnectionListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's launcher: a click-to-call audio interaction. It reads its settings, gets a token from
 * the token server, configures the SDK, starts the interaction once connected and shows its
 * state and time.
 */
public class AudioCallActivity extends AbstractInteractionActivity implements ViewHandler, AudioInteractionListener,
        ConnectionListener {

    private static final String TAG = AudioCallActivity.class.getSimpleName();
    /**
     * Bundle keys for mStarted and the end-call button's enabled flag. They are written in
     * onSaveInstanceState and read back in onCreate when an interaction was retained.
     */
    private static final String STARTED = "started";
    private static final String END_CALL_ENABLED = "endCallEnabled";
    private final Logger mLogger = Logger.getLogger(TAG);

    /**
     * Bound to the main looper, so work posted from the token thread and from SDK callbacks runs
     * on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AudioInteraction mInteraction;
    /**
     * Becomes true once the connected callback has tried to start the interaction, so a later
     * connected callback does not start it again.
     */
    private boolean mStarted;
    private TextView mCallState;
    private TextView mTimer;
    private View mEndCall;

    /**
     * Reposts itself every second until removeCallbacks stops it, turning elapsed milliseconds
     * into mm:ss. For example, 125000 ms gives 125 s and "02:05". Minutes are not capped, so 3700
     * s shows "61:40".
     */
    private final Runnable mTimerUpdater = new Runnable() {
        @Override
        public void run() {
            long seconds = mInteraction.getInteractionTimeElapsed() / 1000;
            mTimer.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_call);
        getElementReferences();
        attachEventHandlers();
        // Re-created by a configuration change (a rotation): the interaction goes on, on this
        // screen; the views keep their texts.
        mInteraction = (AudioInteraction) getLastCustomNonConfigurationInstance();
        // A retained interaction comes with saved state to read. The previous instance
        // unregistered itself in onDestroy, so this instance registers again. The timer resumes
        // only if the call was started and end call is still enabled, meaning it has not ended or
        // failed.
        if (mInteraction != null) {
            mStarted = savedInstanceState.getBoolean(STARTED);
            mEndCall.setEnabled(savedInstanceState.getBoolean(END_CALL_ENABLED));
            mInteraction.registerListener(this);
            mInteraction.registerConnectionListener(this);
            if (mStarted && mEndCall.isEnabled()) {
                mHandler.post(mTimerUpdater);
            }
            // Skips the fresh setup below, which would fetch a new token and create a second
            // interaction.
            return;
        }

        // Each setting falls back to its string resource default. Integer.parseInt throws
        // NumberFormatException for a non-numeric port, and Boolean.parseBoolean is true only for
        // the text "true" in any letter case.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        ConfigDTO config = ConfigDTO.getInstance();
        config.setApplication(getApplication());
        config.setConfig(new Config(setting(settings, R.string.preference_amc_server, R.string.amc_server),
                Integer.parseInt(setting(settings, R.string.preference_amc_port, R.string.amc_port)), false,
                setting(settings, R.string.preference_amc_url_path, R.string.amc_url_path)));
        config.setWebGatewayConfiguration(new WebGatewayConfiguration(setting(settings, R.string.preference_aawg_server, R.string.aawg_server),
                Integer.parseInt(setting(settings, R.string.preference_aawg_port, R.string.aawg_port)),
                Boolean.parseBoolean(setting(settings, R.string.preference_aawg_secure, R.string.aawg_secure)),
                setting(settings, R.string.preference_aawg_url_path, R.string.aawg_url_path)));
        // Routing fields are null when unset, unlike the server settings, which have resource
        // defaults.
        WorkDTO work = WorkDTO.getInstance();
        work.setContext(settings.getString(getString(R.string.preference_context), null));
        work.setLocale(settings.getString(getString(R.string.preference_locale), null));
        work.setTopic(settings.getString(getString(R.string.preference_topic), null));
        work.setRoutingStrategy(settings.getString(getString(R.string.preference_strategy), null));

        final String tokenUrl = (Boolean.parseBoolean(setting(settings, R.string.preference_token_secure, R.string.token_secure)) ? "https://" : "http://")
                + setting(settings, R.string.preference_token_server, R.string.token_server) + ":"
                + setting(settings, R.string.preference_token_port, R.string.token_port) + "/"
                + setting(settings, R.string.preference_token_url_path, R.string.token_url_path);
        // An unset number leaves the destination empty.
        final String destination = settings.getString(getString(R.string.preference_number_to_call), "");
        mCallState.setText(R.string.click_to_call);
        // The listener runs on the main thread and may receive null when no token was fetched. The
        // interaction is still created in that case.
        requestToken(tokenUrl, new ResponseListener<String>() {
            @Override
            public void done(String token) {
                createInteraction(token, destination);
            }
        });
    }

    private String setting(SharedPreferences settings, int key, int defaultValue) {
        // Looks the preference up under the text of the key resource and falls back to the text of
        // the default resource.
        return settings.getString(getString(key), getString(defaultValue));
    }

    /**
     * Fetches a token on a worker thread and hands it, or null when there is none, to the
     * listener on the main thread.
     */
    private void requestToken(final String tokenUrl, final ResponseListener<String> listener) {
        // Runs off the main thread because Android rejects network access there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(tokenUrl).openConnection();
                    // Only a 200 response yields a token, and only the first line of its body; any
                    // other status leaves null.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        token = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    mLogger.warning("No token from " + tokenUrl + ": " + e);
                }
                // Copied to a final local so the posted Runnable can capture it.
                final String result = token;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.done(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Creates the interaction; it is started once its service is connected, since a call made
     * before that is not placed.
     */
    private void createInteraction(String token, String destination) {
        // The token goes into the process-wide ConfigDTO before the interaction is constructed.
        ConfigDTO.getInstance().setAuthToken(token);
        mInteraction = new AudioInteraction(null, null);
        mInteraction.setDestinationAddress(destination);
        mInteraction.registerListener(this);
        // The connection listener receives onInteractionServiceConnected, which starts the call.
        mInteraction.registerConnectionListener(this);
    }

    @Override
    public void onInteractionServiceConnecting() {
    }

    @Override
    public void onInteractionServiceConnected() {
        // Stops a second connected callback from starting the call again, for example after a
        // rotation restored mStarted as true.
        if (mStarted) {
            return;
        }
        mStarted = true;
        // The timer starts only if start returns without throwing. On a token error mStarted stays
        // true, so no later connection retries. The disabled end-call button also keeps a rotation
        // from restarting the timer.
        try {
            mInteraction.start();
            mHandler.post(mTimerUpdater);
        } catch (AuthorizationTokenException e) {
            mLogger.warning(e.getMessage());
            mCallState.setText(InteractionState.FAILED + ": " + e.getMessage());
            mEndCall.setEnabled(false);
        }
    }

    @Override
    public void onInteractionServiceDisconnected(InteractionError interactionError) {
        // Shows the error's enum name in place of the state.
        mCallState.setText(interactionError.name());
    }

    @Override
    public void getElementReferences() {
        mCallState = findViewById(R.id.textViewCallState);
        mTimer = findViewById(R.id.textViewTimer);
        mEndCall = findViewById(R.id.imageButtonEndCall);
    }

    @Override
    public void attachEventHandlers() {
        mEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the token arrives there is no interaction, so a tap does nothing.
                if (mInteraction != null) {
                    mInteraction.end();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.in_call_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Offered only once an interaction exists, because the statistics pages read it through
        // getInteraction.
        if (item.getItemId() == R.id.action_call_statistics && mInteraction != null) {
            new CallsStatisticsFragment().show(getSupportFragmentManager(), TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate only when an interaction was retained.
        outState.putBoolean(STARTED, mStarted);
        outState.putBoolean(END_CALL_ENABLED, mEndCall.isEnabled());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Handed back through getLastCustomNonConfigurationInstance in the next instance's
        // onCreate.
        return mInteraction;
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting timer so it does not go on updating this instance's views after
        // destruction.
        mHandler.removeCallbacks(mTimerUpdater);
        // On a configuration change the interaction must survive, so only this instance's
        // listeners are dropped. When the activity really finishes, the interaction is discarded.
        if (mInteraction != null && isChangingConfigurations()) {
            // the re-created activity takes the interaction over
            mInteraction.unregisterListener(this);
            mInteraction.unregisterConnectionListener(this);
        } else if (mInteraction != null) {
            mInteraction.discard();
        }
        super.onDestroy();
    }

    @Override
    public int getInteractionType() {
        return AUDIO_INTERACTION;
    }

    @Override
    public AbstractInteraction getInteraction() {
        return mInteraction;
    }

    private void showState() {
        // Shows the enum name of the interaction's current state.
        mCallState.setText(mInteraction.getInteractionState().name());
    }

    @Override
    public void onInteractionInitiating() {
        // Posted to the main thread before the view is touched.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showState();
            }
        });
    }

    @Override
    public void onInteractionRemoteAlerting() {
        showState();
    }

    @Override
    public void onInteractionQueued() {
        showState();
    }

    @Override
    public void onInteractionActive() {
        showState();
    }

    @Override
    public void onInteractionHeld() {
        showState();
    }

    @Override
    public void onInteractionUnheld() {
        showState();
    }

    @Override
    public void onInteractionHeldRemotely() {
        showState();
    }

    @Override
    public void onInteractionUnheldRemotely() {
        showState();
    }

    @Override
    public void onInteractionFailed(final InteractionError interactionError) {
        // Posted to the main thread. It stops the timer, shows the error name and disables end
        // call, so a later rotation does not restart the timer.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mTimerUpdater);
                mCallState.setText(interactionError.name());
                mEndCall.setEnabled(false);
            }
        });
    }

    @Override
    public void onInteractionEnded() {
        // Stopping the timer freezes the last time shown. Disabling end call also keeps onCreate
        // from restarting the timer after a rotation.
        mHandler.removeCallbacks(mTimerUpdater);
        showState();
        mEndCall.setEnabled(false);
    }

    @Override
    public void onInteractionAudioMuteStatusChanged(boolean muted) {
    }

    @Override
    public void onInteractionSpeakerMuteStatusChanged(boolean muted) {
    }

    @Override
    public void onInteractionCallQualityChanged(CallQualityNotification callQualityNotification) {
        // Only logged; the screen does not change.
        mLogger.info("call quality " + callQualityNotification.getCallQuality());
    }
}
