/*
 * Implements CallServiceListener for diagnostics only: every callback writes one line to the
 * Android log and returns, changing no state and posting nothing. Incoming calls are logged at
 * info level so they still show when debug lines are filtered out. Creation, removal and
 * capability changes are logged at debug (fine).
 */
package com.jaltatia.callprovider.cp.handlers;

import com.jaltatia.callprovider.base.logger.Logger;
import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.CallServiceListener;

/**
 * Listens to the user's call service. The provider follows its own call through the call
 * handler, so these events are only logged.
 */
public class CallServiceHandler implements CallServiceListener {

    private static final String TAG = CallServiceHandler.class.getSimpleName();
    private Logger mLogger = Logger.getLogger(TAG);

    @Override
    public void onCallCreated(CallService callService, Call call) {
        mLogger.fine("CP: call created");
    }

    @Override
    public void onIncomingCallReceived(CallService callService, Call call) {
        mLogger.info("CP: incoming call received");
    }

    @Override
    public void onCallRemoved(CallService callService, Call call) {
        mLogger.fine("CP: call removed");
    }

    @Override
    public void onCallServiceCapabilityChanged(CallService callService) {
        mLogger.fine("CP: call service capabilities changed");
    }
}
