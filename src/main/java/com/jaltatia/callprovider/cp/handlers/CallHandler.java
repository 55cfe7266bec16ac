/*
 * Turns events from one client-services Call into EventBus notifications, and exposes controls for
 * that call: audio mute, speaker silence, hold, video modes and DTMF. onCallStarted stores the
 * Call and marks it active. The first of onCallRemoteAlerting or onCallEstablished re-applies a
 * pending audio mute and announces the video stream. onCallEnded, onCallFailed or the
 * signalling-loss task run stopCall, which clears the Call. Control methods check the call state
 * through hasCallState and the matching Capability before calling the Call, and pass asynchronous
 * results to the caller's CompletionHandler. Cached flags answer queries when no call is in a
 * media state, and a single-thread scheduler tears the call down if signalling stays unavailable
 * for four minutes.
 */
package com.jaltatia.callprovider.cp.handlers;

import com.jaltatia.callprovider.base.logger.Logger;
import com.jaltatia.callprovider.enums.DTMFTone;
import com.jaltatia.callprovider.enums.InteractionError;
import com.jaltatia.callprovider.notifications.InteractionNotification;
import com.jaltatia.callprovider.notifications.InteractionNotification.Event;
import com.jaltatia.callprovider.notifications.MediaNotification;
import com.jaltatia.callprovider.notifications.VideoStreamNotification;
import com.jaltatia.callprovider.notifications.VideoUpdatedNotification;
import com.jaltatia.callprovider.statistics.callbacks.AudioDetailsCallback;
import com.jaltatia.callprovider.statistics.callbacks.VideoDetailsCallback;
import com.jaltatia.clientservices.call.AllowedVideoDirection;
import com.jaltatia.clientservices.call.AudioDetails;
import com.jaltatia.clientservices.call.AudioDetailsCompletionHandler;
import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallCompletionHandler;
import com.jaltatia.clientservices.call.CallEndReason;
import com.jaltatia.clientservices.call.CallError;
import com.jaltatia.clientservices.call.CallException;
import com.jaltatia.clientservices.call.CallListener;
import com.jaltatia.clientservices.call.CallPrecedenceLevel;
import com.jaltatia.clientservices.call.CallPreemptionReason;
import com.jaltatia.clientservices.call.CallRecordingState;
import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.call.CallType;
import com.jaltatia.clientservices.call.DTMFType;
import com.jaltatia.clientservices.call.MediaDirection;
import com.jaltatia.clientservices.call.VerificationStatus;
import com.jaltatia.clientservices.call.VideoChannel;
import com.jaltatia.clientservices.call.VideoDetails;
import com.jaltatia.clientservices.call.VideoDetailsCompletionHandler;
import com.jaltatia.clientservices.call.VideoMode;
import com.jaltatia.clientservices.common.Capability;

import static com.jaltatia.clientservices.call.CallState.ESTABLISHED;
import static com.jaltatia.clientservices.call.CallState.FAR_END_RENEGOTIATING;
import static com.jaltatia.clientservices.call.CallState.HELD;
import static com.jaltatia.clientservices.call.CallState.IDLE;
import static com.jaltatia.clientservices.call.CallState.REMOTE_ALERTING;
import static com.jaltatia.clientservices.call.CallState.RENEGOTIATING;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Voice call <code>CallListener</code> implementation.
 *
 */
public class CallHandler implements CallListener {
	private static final String TAG = CallHandler.class.getSimpleName();
	private Logger mLogger = Logger.getLogger(TAG);
	
	/**
	 * The Call reported by onCallStarted; stopCall sets it back to null. After that every query
	 * returns its empty value (null or false), and every control method returns without calling
	 * into a Call, usually after a log line.
	 */
	private Call call;
	// call active flag remains true until the call has been fully released
	private boolean callActive = false;
	// indicates whether local outgoing video is paused
	private boolean videoMuted = false;
	// indicates whether local outgoing video is sending
	private boolean videoEnabled = true;
	// indicates whether local outgoing audio is muted
	private boolean audioMuted = false;
    // indicates whether or not the remote call is held
    private boolean heldRemotely = false;
    // indicates whether speaker (i.e. incoming audio) is muted
    private boolean speakerMuted = false;
	// indicates whether a call connected (active) operation has been triggered - callEstablished or callRemoteAlerting
	private boolean hasHandledCallConnected = false;
	/**
	 * Single-thread scheduler used only by startDisconnectTimer, so the disconnect task runs on
	 * that scheduler's own thread.
	 */
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Pending four-minute disconnect task, or null when none is scheduled. It stays non-null from
	 * startDisconnectTimer until abortDisconnectTimer clears it, even after the task has already
	 * run.
	 */
	private ScheduledFuture<?> disconnectFuture = null;
	private CallTimeHandler callTimeHandler;		// timer which keeps track of call duration
	
	
	public CallHandler() {
		// The timer is created once per handler and reused across calls: onCallRemoteAlerting
		// starts it and stopCall stops it.
		callTimeHandler = new CallTimeHandler();
	}
	
	/**
	 * True from onCallStarted until stopCall; several guards combine it with call != null.
	 */
	public boolean isCallActive() {
		return callActive;
	}
	
	// CallListener implementation
	
	@Override
	public void onCallStarted(Call call) {
		mLogger.fine("CP: onCallStarted");
		// The call is stored first so the getters and hasCallState can see it. callActive is set
		// only after INITIATING is published, and hasHandledCallConnected is reset so that the
		// next connected event runs handleCallConnected again for this call.
		this.call = call;
		doPublishNotification(Event.INITIATING);
		callActive = true;
		hasHandledCallConnected = false;
	}
	
	@Override
	public void onCallRemoteAlerting(Call call, boolean earlyMedia) {
		mLogger.fine("CP: onCallRemoteAlerting");
		// The duration timer starts only here, not in onCallEstablished, so getCallDuration counts
		// from remote alerting.
		callTimeHandler.start();
		// Runs before REMOTE_ALERTING is published, so a pre-call mute is requested and any video
		// stream START is posted ahead of the interaction event.
		handleCallConnected(call);
		doPublishNotification(Event.REMOTE_ALERTING);
	}
	
	/**
	 * Handles the call connected state transition (from <code>onCallRemoteAlerting</code>
	 * and <code>onCallEstablished</code>). Runs only once per call: re-applies a pre-call
	 * audio mute and starts the video stream if the call has video.
	 * 
	 * @param call
	 */
	private synchronized void handleCallConnected(Call call) {
		// don't do anything if the start of media has already been triggered
		if (hasHandledCallConnected == false) {
			// Set first so that whichever of onCallRemoteAlerting and onCallEstablished comes
			// second skips this block. Because the method is synchronized, two callbacks cannot
			// both pass the check.
			hasHandledCallConnected = true;
			
			// When reached from onCallRemoteAlerting, the state is REMOTE_ALERTING, which
			// isAudioMuted does not read from the Call, so the cached audioMuted from an earlier
			// mute call decides. When reached from onCallEstablished, the Call's own mute state is
			// read instead. mute(true) then sends that choice to the Call.
			if (this.isAudioMuted()) {
				mLogger.info("CP: Pre-call: muting audio");
				mute(true, new CompletionHandler() {
					
					@Override
					public void onSuccess() {
						mLogger.fine("CP: Pre-call: muteAudio success");
					}
					
					@Override
					public void onError(Exception e) {
						mLogger.severe("CP: Pre-call: muteAudio failed");
					}
				});
			}
			
			// Uses the call passed to the callback. With VideoMode NONE no stream START is
			// published; any other mode, including INACTIVE, publishes it.
			if (call.getVideoMode() != VideoMode.NONE) {
				doPublishNotification(VideoStreamNotification.Stream.START);
			}
		}
	}
	
	@Override
	public void onCallRedirected(Call call) {
		mLogger.fine("CP: onCallRedirected");
		doPublishNotification(Event.REDIRECTED);
	}
	
	@Override
	public void onCallQueued(Call call) {
		mLogger.fine("CP: onCallQueued");
		doPublishNotification(Event.QUEUED);
	}
	
	@Override
	public void onCallEstablished(Call call) {
		mLogger.fine("CP: onCallEstablished");
		handleCallConnected(call);	
		doPublishNotification(Event.ACTIVE);
	}
	
	@Override
	public void onCallRemoteAddressChanged(Call call, String oldAddress, String newAddress) {
		mLogger.fine("CP: onCallRemoteAddressChanged");
		doPublishNotification(Event.REMOTE_ADDRESS_CHANGED);
	}
	
	@Override
	public void onCallHeld(Call call) {
		mLogger.fine("CP: onCallHeld");
		// Local hold changes are only published; isHeld reads the hold state from the Call instead
		// of keeping a flag.
		doPublishNotification(Event.HELD);
	}
	
	@Override
	public void onCallUnheld(Call call) {
		mLogger.fine("CP: onCallUnheld");
		doPublishNotification(Event.UNHELD);
	}
	
	@Override
	public void onCallHeldRemotely(Call call) {
		mLogger.fine("CP: onCallHeldRemotely");
        // Remembered for isHeldRemotely; onCallUnheldRemotely and stopCall clear it.
        heldRemotely = true;
		doPublishNotification(Event.HELD_REMOTELY);
	}
	
	@Override
	public void onCallUnheldRemotely(Call call) {
		mLogger.fine("CP: onCallUnheldRemotely");
        heldRemotely = false;
		doPublishNotification(Event.UNHELD_REMOTELY);

	}
	
	@Override
	public void onCallLongHoldTimeExpired(Call call) {
		// do nothing
	}
	
	@Override
	public void onCallJoined(Call call) {
		mLogger.fine("CP: onCallJoined");
	}
	
	@Override
	public void onCallEnded(Call call, CallEndReason callEndReason) {
		mLogger.fine("CP: onCallEnded - reason: " + callEndReason.name());
		// The reason is mapped before stopCall runs; the provider-side CallEndReason is a separate
		// enum type.
		com.jaltatia.callprovider.enums.CallEndReason endReason = mapCallEndReason(callEndReason);
		// The disconnect timer is cancelled before stopCall, so a pending signalling-loss task
		// cannot later run stopCall again and publish FAILED with NETWORK_ERROR after this ENDED.
		abortDisconnectTimer();
		stopCall();
		doPublishNotification(Event.ENDED, endReason);
	}
	
	private com.jaltatia.callprovider.enums.CallEndReason mapCallEndReason(CallEndReason reason) {
		// Only the two listed reasons keep their meaning; any other CallEndReason value falls out
		// of the switch and is reported as CALL_DISCONNECTED.
		switch(reason) {
			case CALL_DISCONNECTED:
				return com.jaltatia.callprovider.enums.CallEndReason.CALL_DISCONNECTED;
			case CALL_ENDED_LOCALLY:
				return com.jaltatia.callprovider.enums.CallEndReason.CALL_ENDED_LOCALLY;
		}
		
		return com.jaltatia.callprovider.enums.CallEndReason.CALL_DISCONNECTED;
	}
	
	@Override
	public void onCallFailed(Call call, CallException e) {
		mLogger.fine("CP: onCallFailed - error: " + e.getError().name());
		// Same teardown order as onCallEnded: timer cancelled, state cleared, then the mapped
		// error published with FAILED.
		abortDisconnectTimer();
		stopCall();

		InteractionError error = mapError(e.getError());
		doPublishNotification(Event.FAILED, error);
	}
	
	@Override
	public void onCallRecordingStateChanged(Call call, CallRecordingState state) {
		// do nothing
	}
	
	@Override
	public void onCallVerificationStatusChanged(Call call, VerificationStatus verificationStatus) {
		// do nothing
	}
	
	private InteractionError mapError(CallError error) {
		// Translates each library CallError into the provider's InteractionError, mostly by the
		// same name. Some are renamed: CALL_STATE_MISMATCH becomes SESSION_STATE_MISMATCH,
		// VIDEO_DENIED becomes ADD_VIDEO_DENIED, CELLULAR_CALL_IN_PROGRESS becomes
		// MOBILE_CALL_IN_PROGRESS, and the three HTTPUA_ errors become GATEWAY_ ones. A value with
		// no case falls out of the switch and returns UNDEFINED.
		switch(error){
		case UNDEFINED:
			return InteractionError.UNDEFINED;
		case IN_PROGRESS:
			return InteractionError.IN_PROGRESS;
		case FAILED:
			return InteractionError.FAILED;
		case REJECTED:
			return InteractionError.REJECTED;
		case BUSY:
			return InteractionError.BUSY;
		case CODEC_MISMATCH:
			return InteractionError.CODEC_MISSMATCH;
		case USER_NOT_FOUND:
			return InteractionError.USER_NOT_FOUND;
		case USER_TEMPORARILY_UNAVAILABLE:
			return InteractionError.USER_TEMPORARILY_UNAVAILABLE;
		case REDIRECTED:
			return InteractionError.REDIRECTED;
		case TIMEOUT:
			return InteractionError.TIMEOUT;
		case SEND_ERROR:
			return InteractionError.SEND_ERROR;
		case SERVER_ERROR:
			return InteractionError.SERVER_ERROR;
		case CALL_STATE_MISMATCH:
			return InteractionError.SESSION_STATE_MISMATCH;
		case INTERNAL_ERROR:
			return InteractionError.INTERNAL_ERROR;
		case INVALID_PARAMETER:
			return InteractionError.INVALID_PARAMETER;
		case TRANSPORT_ERROR:
			return InteractionError.TRANSPORT_ERROR;
		case REMOTE_CALL_NOT_ALERTING:
			return InteractionError.REMOTE_CALL_NOT_ALERTING;
		case NOT_FOUND:
			return InteractionError.NOT_FOUND;
		case NOT_SUPPORTED:
			return InteractionError.NOT_SUPPORTED;
		case MEDIA_CREATION_FAILURE:
			return InteractionError.MEDIA_CREATION_FAILURE;
		case MEDIA_START_FAILURE:
			return InteractionError.MEDIA_START_FAILURE;
		case REMOTE_MEDIA_PROCESSING_FAILURE:
			return InteractionError.REMOTE_MEDIA_PROCESSING_FAILURE;
		case VIDEO_DENIED:
			return InteractionError.ADD_VIDEO_DENIED;
			
		case CELLULAR_CALL_IN_PROGRESS:
			return InteractionError.MOBILE_CALL_IN_PROGRESS;
		case NOT_AUTHORIZED:
			return InteractionError.NOT_AUTHORIZED;
		case WIFI_UNAVAILABLE:
			return InteractionError.WIFI_UNAVAILABLE;
		case CANCELED:
			return InteractionError.CANCELLED;
		case NO_ANSWER:
			return InteractionError.NO_ANSWER;
		case NOT_ALLOWED:
			return InteractionError.NOT_ALLOWED;
		case CALL_TERMINATED:
			return InteractionError.CALL_TERMINATED;
		case HTTPUA_PROXY_CONNECTION_ERROR:
			return InteractionError.GATEWAY_PROXY_CONNECTION_ERROR;
		case HTTPUA_PROXY_AUTHENTICATION_ERROR:
			return InteractionError.GATEWAY_PROXY_AUTHENTICATION_ERROR;
		case HTTPUA_CERTIFICATE_FAILED:
			return InteractionError.GATEWAY_CERTIFICATE_FAILURE;
		// All six IDENTITY_ certificate errors collapse into the single
		// IDENTITY_CERTIFICATE_FAILURE, so subscribers cannot tell them apart.
		case IDENTITY_NO_CERTIFICATE:
			return InteractionError.IDENTITY_CERTIFICATE_FAILURE;
		case IDENTITY_BAD_CERTIFICATE:
			return InteractionError.IDENTITY_CERTIFICATE_FAILURE;
		case IDENTITY_UNSUPPORTED_CERTIFICATE:
			return InteractionError.IDENTITY_CERTIFICATE_FAILURE;
		case IDENTITY_REVOKED_CERTIFICATE:
			return InteractionError.IDENTITY_CERTIFICATE_FAILURE;
		case IDENTITY_EXPIRED_CERTIFICATE:
			return InteractionError.IDENTITY_CERTIFICATE_FAILURE;
		case IDENTITY_UNKNOWN_CA:
			return InteractionError.IDENTITY_CERTIFICATE_FAILURE;
		}
		
		return InteractionError.UNDEFINED;
	}
	
	
	private void stopCall() {
		// Shared teardown for onCallEnded, onCallFailed and the disconnect task. callActive is
		// cleared first, which makes hasCallState false at once while call is still set.
		callActive = false;
		callTimeHandler.stop();
		
		// STOP is posted whether or not the call had video, unlike START in handleCallConnected,
		// which needs a video mode other than NONE.
		doPublishNotification(VideoStreamNotification.Stream.STOP);
		
		// Dropping the Call turns every query into its empty value. heldRemotely and audioMuted
		// are reset so the next call starts unheld and unmuted. videoMuted keeps its value, and
		// hasHandledCallConnected is reset by onCallStarted instead.
		this.call = null;
		heldRemotely = false;
		audioMuted = false;
	}
	
	@Override
	public void onCallDenied(Call call) {
		mLogger.fine("CP: onCallDenied");
	}
	
	@Override
	public void onCallIgnored(Call call) {
		mLogger.fine("CP: onCallIgnored");
	}
	
	@Override
	public void onCallRemoteControlVideoModeRequested(Call call, VideoMode videoMode) {
		// do nothing
	}
	
	@Override
	public void onCallAudioMuteStatusChanged(Call call, boolean isMuted) {
		mLogger.fine("CP: onCallAudioMuteStatusChanged - isAudioMuted: " + isMuted);
        // Only publishes the change; the cached audioMuted that isAudioMuted uses outside media
        // states is changed only by mute and stopCall.
        doPublishNotification(MediaNotification.Event.AUDIO_MUTE_STATE_CHANGE, isMuted);
	}
	
	@Override
	public void onCallSpeakerSilenceStatusChanged(Call call, boolean isMuted) {
		mLogger.fine("CP: onCallSpeakerSilenceStatusChanged - isAudioMuted: " + isMuted);
        doPublishNotification(MediaNotification.Event.SPEAKER_MUTE_STATE_CHANGE, isMuted);

	}
	
	@Override
	public void onCallVideoChannelsUpdated(Call call, List<VideoChannel> list) {
		mLogger.fine("CP: onCallVideoChannelsUpdated");
		
		// Describes only the first channel of the list; later channels are ignored.
		VideoUpdatedNotification videoUpdatedNotification = new VideoUpdatedNotification();
		if (list.isEmpty() == false) {
			videoUpdatedNotification.setVideoChannelId(list.get(0).getChannelId());
			videoUpdatedNotification.setEnabled(list.get(0).isEnabled());
			videoUpdatedNotification.setOverloadVideoStatus(list.get(0).getOverloadVideoStatus());
			videoUpdatedNotification.setVideoDisabledReason(list.get(0).getDisabledReason());
			
			// determine if video is active in either direction
			MediaDirection mediaDirection = list.get(0).getNegotiatedDirection();
			videoUpdatedNotification.setMediaDirection(mediaDirection);
			mLogger.fine("CP: negotiated media direction - " + mediaDirection);
			// Direction to flags: SEND_RECEIVE sets both local and remote active, SEND_ONLY sets
			// only local, RECEIVE_ONLY sets only remote, and any other direction sets neither
			// here.
			if (mediaDirection == MediaDirection.SEND_RECEIVE ||
					mediaDirection == MediaDirection.SEND_ONLY) {
				videoUpdatedNotification.setLocalVideoActive(true);
			}
			if (mediaDirection == MediaDirection.SEND_RECEIVE ||
					mediaDirection == MediaDirection.RECEIVE_ONLY) {
				videoUpdatedNotification.setRemoteVideoActive(true);
			}
		} else {
			// An empty list is reported as channel id -1 with both directions inactive; the event
			// is VIDEO_UPDATING in both branches.
			videoUpdatedNotification.setVideoChannelId(-1);	// stream stopped
			videoUpdatedNotification.setLocalVideoActive(false);
			videoUpdatedNotification.setRemoteVideoActive(false);
		}
		
		videoUpdatedNotification.setEvent(VideoUpdatedNotification.Event.VIDEO_UPDATING);
		doNotify(videoUpdatedNotification);
		
	}
	
	@Override
	public void onCallIncomingVideoAddRequestReceived(Call call) {
		mLogger.fine("CP: onCallIncomingVideoAddRequestReceived");
	}
	
	@Override
	public void onCallIncomingVideoAddRequestAccepted(Call call, VideoChannel videoChannel) {
		mLogger.fine("CP: onCallIncomingVideoAddRequestAccepted");
	}
	
	@Override
	public void onCallIncomingVideoAddRequestDenied(Call call) {
		mLogger.fine("CP: onCallIncomingVideoAddRequestDenied");

	}
	
	@Override
	public void onCallIncomingVideoAddRequestTimedOut(Call call) {
		mLogger.fine("CP: onCallIncomingVideoAddRequestTimedOut");
	}
	
	@Override
	public void onCallConferenceStatusChanged(Call call, boolean inConference) {
		mLogger.fine("CP: onCallConferenceStatusChanged");
	}
	
	@Override
	public void onCallCapabilitiesChanged(Call call) {
		mLogger.fine("CP: onCallCapabilitiesChanged");
	}
	
	@Override
	public void onCallServiceAvailable(Call call) {
		mLogger.fine("CP: call signalling path restored");
		// Published before the timer is cancelled; if no timer is pending, abortDisconnectTimer
		// does nothing.
		doPublishNotification(Event.CALL_SERVICE_AVAILABLE);
		abortDisconnectTimer();
	}
	
	@Override
	public void onCallServiceUnavailable(Call call) {
		mLogger.fine("CP: Call signalling path unavailable");
		doPublishNotification(Event.CALL_SERVICE_UNAVAILABLE);
        // A further unavailable event leaves an existing timer alone, so the four minutes count
        // from the first loss, not the latest.
        startDisconnectTimer();
	}
	
	private void abortDisconnectTimer(){
		if (disconnectFuture != null){
			// cancel(true) also interrupts the task if it is already running; the field is cleared
			// so startDisconnectTimer can schedule again.
			disconnectFuture.cancel(true);
			disconnectFuture = null;
		}
	}
	
	private void startDisconnectTimer(){
			// Schedules only when no future is held. After the task has run, its future stays in
			// the field, so a later signalling loss schedules nothing until
			// onCallServiceAvailable, onCallEnded or onCallFailed clears it.
			if (disconnectFuture == null){
				Runnable callSignallingUnavailableRunnable = new Runnable() {
					public void run () {
						mLogger.severe("CP: Unable to reconnect call signalling path - ending call");
						// Runs on the scheduler thread four minutes after the first loss. The call
						// is torn down locally without calling Call.end, and FAILED with
						// NETWORK_ERROR is published instead of ENDED.
						stopCall();
						doPublishNotification(Event.FAILED, InteractionError.NETWORK_ERROR);
					}
				};			
				disconnectFuture = executor.schedule(callSignallingUnavailableRunnable, 4 , TimeUnit.MINUTES);
			}
	}

	public void onCallParticipantMatchedContactsChanged(Call call) {
		mLogger.fine("CP: onCallParticipantMatchedContactsChanged");
		
	}

	@Override
	public void onCallDigitCollectionPlayDialTone(Call call) {
		mLogger.fine("CP: onCallDigitCollectionPlayDialTone");
		
	}
	
	public void onCallDigitCollectionCompleted(Call call) {		
		mLogger.fine("CP: onCallDigitCollectionCompleted");
		
	}
	
	@Override
	public void onCallPrecedenceLevelChanged(Call call,
			CallPrecedenceLevel callPrecedenceLevel) {
		mLogger.fine("CP: onCallPrecedenceLevelChanged");		
		
	}

	@Override
	public void onCallPreempted(Call call, CallPreemptionReason callPreemptionReason,
			boolean isLocalUserPreempted) {
		mLogger.fine("CP: onCallPreempted");		
		
	}

	
	@Override
	public void onCallAllowedVideoDirectionChanged(Call call,
			AllowedVideoDirection allowedVideoDirection) {
		mLogger.fine("CP: onCallAllowedVideoDirectionChanged");		
		
	}

	@Override
	public void onCallExtraPropertiesChanged(Call call,
			Map<String, String> extraProperties) {
		mLogger.fine("CP: onCallExtraPropertiesChanged");		
	}
	
	
	// Misc methods
	
	/**
	 * Gets the call duration.
	 * @return Call duration.
	 */
	public long getCallDuration() {
		// callTimeHandler is assigned in the constructor, so the timer's value is returned; the
		// zero branch covers only a null timer.
		if (callTimeHandler != null) {
			return callTimeHandler.getTime();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Checks whether or not audio is muted. While the call is in a media state this method
	 * returns the REAL mute state of the audio, otherwise the cached state.
	 * @return <code>true</code> is audio is muted
	 */
	public boolean isAudioMuted() {
		// Example: after mute(true) while REMOTE_ALERTING, this returns the cached true. Once the
		// state becomes ESTABLISHED, it returns whatever the Call itself reports.
		boolean isMuted = audioMuted;
		if (hasCallState(CallState.IDLE, CallState.ESTABLISHED, CallState.RENEGOTIATING, CallState.FAR_END_RENEGOTIATING)) {
			isMuted = call.isAudioMuted();
		}
		return isMuted;
	}
	
	/**
	 * Toggles 'Mute' on/off for the current call.
	 * 
	 * @param muted on/off
	 */
	public void mute(boolean muted, final CompletionHandler completionHandler) {
		// REMOTE_ALERTING is accepted here, unlike in isAudioMuted. When the state or capability
		// check fails, the attempt is only logged and completionHandler is never called. The
		// choice is cached until the call stops, so handleCallConnected applies a mute made
		// before the call connected.
		audioMuted = muted;
		if (hasCallState(REMOTE_ALERTING, IDLE, ESTABLISHED, RENEGOTIATING, FAR_END_RENEGOTIATING)) {
			if (muted) {
				// Muting and unmuting are gated by separate capabilities. On error, the caller's
				// handler receives the CallException unchanged.
				Capability muteCapability = call.getMuteCapability();
				if (muteCapability.isAllowed()) {
					call.muteAudio(true, new CallCompletionHandler() {
						
						@Override
						public void onSuccess() {
							mLogger.fine("CP: muteAudio success");
							completionHandler.onSuccess();
						}
						
						@Override
						public void onError(CallException e) {
							mLogger.severe("CP: muteAudio failed with exception: " + e.getMessage());
							completionHandler.onError(e);
						}
					});
				} else {
					mLogger.fine("CP: muteAudio capability not supported: " + muteCapability.getDenialReason());
				}
			} else {
				Capability unmuteCapability = call.getUnmuteCapability();
				if (unmuteCapability.isAllowed()) {
					call.muteAudio(false, new CallCompletionHandler() {
						
						@Override
						public void onSuccess() {
							mLogger.fine("CP: unmuteAudio success");
							completionHandler.onSuccess();
						}
						
						@Override
						public void onError(CallException e) {
							mLogger.severe("CP: unmuteAudio failed with exception: " + e.getMessage());
							completionHandler.onError(e);
						}
					});
				} else {
					mLogger.fine("CP: unmute capability not supported: " + unmuteCapability.getDenialReason());
				}
			}
		} else {
			mLogger.info("CP: Unable to mute audio in the current call state: " + (getCallState()));
		}
	}
	
	/**
	 * Toggles local outgoing video
	 * @param muted on/off
	 */
	public void muteVideo(boolean muted, final CompletionHandler completionHandler) {
		// Unlike mute, nothing is cached when the call is missing or in another state, such as
		// REMOTE_ALERTING. The request is logged and dropped, and completionHandler is not called.
		if (call != null && isCallActive()) {
			if (hasCallState(IDLE, ESTABLISHED, RENEGOTIATING, FAR_END_RENEGOTIATING)) {
				// true goes to doMuteVideo, which needs the negotiated direction SEND_RECEIVE;
				// false goes to doUnmuteVideo, which needs RECEIVE_ONLY.
				if (muted) {
					doMuteVideo(completionHandler);
				} else {
					doUnmuteVideo(completionHandler);
				}
			} else {
				mLogger.info("CP: Unable to mute video in the current call state: " + (call.getState()));
			}
		} else {
			mLogger.info("CP: Unable to mute video in the current call state: " + (getCallState()));
		}
	}
	
	/**
	 * Checks whether or not local outgoing video is muted. While the call is in a media state
	 * this method derives the state from the negotiated video direction, otherwise it returns
	 * the cached state.
	 * 
	 * @return <code>true</code> is local video is muted
	 */
	public boolean isVideoMuted() {
		// In media states the answer comes from the first channel's negotiated direction:
		// RECEIVE_ONLY means muted, while SEND_RECEIVE, SEND_ONLY or no channels at all mean not
		// muted. The videoMuted field is used only outside those states.
		boolean videoIsMuted = videoMuted;
		if (call != null) {
			if (hasCallState(IDLE, ESTABLISHED, RENEGOTIATING, FAR_END_RENEGOTIATING)) {

				videoIsMuted = hasCallMediaDirection(MediaDirection.RECEIVE_ONLY);
			}		
		}
		return videoIsMuted;
	}
	
	private void doMuteVideo(final CompletionHandler completionHandler) {
		// local outgoing/remote incoming video off
		if (hasCallMediaDirection(MediaDirection.SEND_RECEIVE)) {
			Capability capability = call.getUpdateVideoModeCapability();
			if (capability.isAllowed()) {
				call.setVideoMode(VideoMode.RECEIVE_ONLY, new CallCompletionHandler() {
					
					@Override
					public void onSuccess() {
						// completionHandler runs before videoMuted is set, so code in the handler
						// that reads the cached flag still sees the old value.
						completionHandler.onSuccess();
						videoMuted = true;
						mLogger.info("CP: Video muted successfully.");
					}
					
					@Override
					public void onError(CallException e) {
						completionHandler.onError(e);
						mLogger.severe("CP: Unable to muteAudio video: error: " + e.getMessage());
					}
				});
			} else {
				mLogger.severe("CP: Unable to muteAudio video: capability not allowed: " + capability.getDenialReason());
			}
		} else {
			mLogger.severe("CP: Unable to mute video: Wrong media direction: " + getVideoMediaDirection());
		}		
	}
	
	private void doUnmuteVideo(final CompletionHandler completionHandler) {
		// The reverse of doMuteVideo: only RECEIVE_ONLY can be unmuted, and it returns to
		// SEND_RECEIVE rather than SEND_ONLY.
		if (hasCallMediaDirection(MediaDirection.RECEIVE_ONLY)) {
			Capability capability = call.getUpdateVideoModeCapability();
			if (capability.isAllowed()) {
				call.setVideoMode(VideoMode.SEND_RECEIVE, new CallCompletionHandler() {
					
					@Override
					public void onSuccess() {
						mLogger.info("CP: Video unmuted successfully.");
						completionHandler.onSuccess();
						videoMuted = false;
					}
					
					@Override
					public void onError(CallException e) {
						completionHandler.onError(e);
						mLogger.severe("CP: Unable to unmute video: error: " + e.getMessage());
					}
				});
			} else{
				mLogger.severe("CP: Unable to unmute video: capability not allowed: " + capability.getDenialReason());
			}
		} else {
			mLogger.severe("CP: Unable to unmute video: Wrong media direction: " + getVideoMediaDirection());
		}
	}
	
	private void doVideoNone(final CompletionHandler completionHandler) {
		Capability capability = call.getUpdateVideoModeCapability();
		if (capability.isAllowed()) {
			// Removing video is recorded in the cached flag as muted, so isVideoMuted reports true
			// for it outside media states.
			call.setVideoMode(VideoMode.NONE, new CallCompletionHandler() {
				
				@Override
				public void onSuccess() {
					completionHandler.onSuccess();
					videoMuted = true;
					mLogger.info("CP: VideoMode set successfully.");
				}
				
				@Override
				public void onError(CallException e) {
					completionHandler.onError(e);
					mLogger.severe("CP: Unable to set videoMode: error: " + e.getMessage());
				}
			});
		} else {
			mLogger.severe("CP: Unable to unmute video: capability not allowed: " + capability.getDenialReason());
		}
	}
	
	public void setVideoMode(com.jaltatia.callprovider.enums.VideoMode videoMode, final CompletionHandler completionHandler) {
		// Checks only for a Call and the update capability, not the call state. Each helper checks
		// the capability again before calling setVideoMode on the Call.
		if (call != null) {
			Capability setVideoModeCapability = call.getUpdateVideoModeCapability();
			if (setVideoModeCapability.isAllowed()) {
				applyVideoMode(videoMode, completionHandler);
			} else {
				mLogger.fine("CP: setVideoMode capability not allowed: " + setVideoModeCapability.getDenialReason());
			}
		} else {
			mLogger.fine("CP: call not found");
		}
	}
	
	private void doVideoSendOnly(final CompletionHandler completionHandler) {
		Capability capability = call.getUpdateVideoModeCapability();
		if (capability.isAllowed()) {			
			// On success the cached flag is cleared, the opposite of doVideoNone, which sets it.
			call.setVideoMode(VideoMode.SEND_ONLY, new CallCompletionHandler() {				
				@Override
				public void onSuccess() {
					completionHandler.onSuccess();
					videoMuted = false;
					mLogger.info("CP: Video unmuted successfully.");
				}				
				@Override
				public void onError(CallException e) {
					completionHandler.onError(e);
					mLogger.severe("CP: Unable to set videoMode: error: " + e.getMessage());
				}
			});
		} else {
			mLogger.severe("CP: Unable to set videoMode: capability not allowed: " + capability.getDenialReason());
		}
	}
	
	private void applyVideoMode(com.jaltatia.callprovider.enums.VideoMode videoMode, final CompletionHandler completionHandler) {		
		// Maps the provider VideoMode to a helper. RECEIVE_ONLY goes through doMuteVideo, so it
		// also needs the current direction to be SEND_RECEIVE. SEND_RECEIVE goes through
		// doEnableVideo, with no direction check. A value with no case does nothing, and
		// completionHandler is never called.
		switch (videoMode) {
			case NONE:
				doVideoNone(completionHandler);
				break;				
			case SEND_RECEIVE:
				doEnableVideo(completionHandler);
				break;				
			case RECEIVE_ONLY:
				doMuteVideo(completionHandler);
				break;				
			case SEND_ONLY:
				doVideoSendOnly(completionHandler);
				break;				
			case INACTIVE:
				doVideoInactive(completionHandler);
				break;
			case DISABLE:
				doVideoDisable(completionHandler);
				break;
		}
	}
	
	private boolean hasCallMediaDirection(MediaDirection ...directions) {
		// Compares against the first channel's negotiated direction. With no Call or no channels
		// that direction is null, and the result is false for any argument.
		MediaDirection callMediaDirection = getVideoMediaDirection();
		if (callMediaDirection != null) {
			for (MediaDirection direction : directions) {
				if (callMediaDirection == direction) {
					return true;
				}
			}
		}
		return false;
	}
	
	private MediaDirection getVideoMediaDirection() {
		MediaDirection mediaDirection = null;
		
		// Only channel 0 is consulted, as in onCallVideoChannelsUpdated and readVideoDetails.
		if (call != null && !call.getVideoChannels().isEmpty()) {
			mediaDirection = call.getVideoChannels().get(0).getNegotiatedDirection();
		}
		
		return mediaDirection;
	}
	
	private boolean hasCallState(CallState ...states) {
		// Both a Call and callActive are required, so every check is false after stopCall until
		// the next onCallStarted. An empty argument list is also false.
		if (call != null && isCallActive()) {
			CallState callState = call.getState();
			for (CallState state : states) {
				if (callState == state) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Checks whether or not video is sending. This checks the video state of the call.
	 * 
	 * @return <code>true</code> is local video is sending
	 */
	public boolean isVideoEnabled() {
		// In ESTABLISHED, RENEGOTIATING or FAR_END_RENEGOTIATING, SEND_RECEIVE, SEND_ONLY and
		// RECEIVE_ONLY count as enabled, and every other mode, such as NONE or INACTIVE, as
		// disabled. Elsewhere the videoEnabled field is returned, which this class leaves at its
		// initial true.
		boolean isEnabled = videoEnabled;
		if (hasCallState(CallState.ESTABLISHED, CallState.RENEGOTIATING, CallState.FAR_END_RENEGOTIATING)) {
			VideoMode videoMode = call.getVideoMode();
			if (videoMode == VideoMode.SEND_RECEIVE || 
					videoMode == VideoMode.SEND_ONLY || 
					videoMode == VideoMode.RECEIVE_ONLY) {
				isEnabled = true;
			} else {
				isEnabled = false;
			}
		}
		return isEnabled;
	}
	
	/**
	 * Toggles 'Video' on/off
	 * @param enabled on/off
	 */
	public void enableVideo(boolean enabled, CompletionHandler completionHandler) {
		// Narrower than mute: IDLE and REMOTE_ALERTING are rejected here, and the rejection is
		// only logged without calling completionHandler.
		if (hasCallState(CallState.ESTABLISHED, CallState.RENEGOTIATING, CallState.FAR_END_RENEGOTIATING)) {
			if (enabled) {
				doEnableVideo(completionHandler);
			} else {
				// unmute the local video - this is so that the follow-on operation doesn't simply
				// put the mute state back the way it was!
				if (isVideoMuted()) {
					this.videoMuted = false;
					doPublishNotification(MediaNotification.Event.VIDEO_MUTE_STATE_CHANGE, false);
				}
				// Disabling requests INACTIVE, not NONE or DISABLE, so isVideoEnabled then reports
				// false in the media states.
				doVideoInactive(completionHandler);
			}
		} else {
			mLogger.info("CP: Unable to enable video in the current call state: " + (getCallState()));
		}
	}
	
	private void doVideoInactive(final CompletionHandler completionHandler) {
		mLogger.fine("Disabling video...");
		
		Capability updateVideoModeCapability = call.getUpdateVideoModeCapability();
		if (updateVideoModeCapability.isAllowed()) {
			
			// INACTIVE leaves videoMuted unchanged; enableVideo clears it beforehand when needed.
			call.setVideoMode(VideoMode.INACTIVE, new CallCompletionHandler() {
				
				@Override
				public void onSuccess() {
					mLogger.fine("CP: Successfully disabled video");
					completionHandler.onSuccess();
				}
				
				@Override
				public void onError(CallException e) {
					mLogger.fine("CP: exception disabling video: " + e.getMessage());
					completionHandler.onError(e);
				}
			});
		} else {
			mLogger.severe("CP: Unable to disable video, capability not allowed: " + updateVideoModeCapability.getDenialReason());
		}
	}
	
	private void doVideoDisable(final CompletionHandler completionHandler) {
		mLogger.fine("Disabling video...");
		
		Capability updateVideoModeCapability = call.getUpdateVideoModeCapability();
		if (updateVideoModeCapability.isAllowed()) {
			
			// Same flow as doVideoInactive but with VideoMode DISABLE; reached only through
			// setVideoMode.
			call.setVideoMode(VideoMode.DISABLE, new CallCompletionHandler() {
				
				@Override
				public void onSuccess() {
					mLogger.fine("CP: Successfully disabled video");
					completionHandler.onSuccess();
				}
				
				@Override
				public void onError(CallException e) {
					mLogger.fine("CP: exception disabling video: " + e.getMessage());
					completionHandler.onError(e);
				}
			});
		} else {
			mLogger.severe("CP: Unable to disable video, capability not allowed: " + updateVideoModeCapability.getDenialReason());
		}
	}
	
	private void doEnableVideo(final CompletionHandler completionHandler) {
		mLogger.fine("Enabling video...");
		
		Capability updateVideoModeCapability = call.getUpdateVideoModeCapability();
		if (updateVideoModeCapability.isAllowed()) {
			
			// Requests SEND_RECEIVE from any current direction and does not touch videoMuted,
			// unlike doUnmuteVideo.
			call.setVideoMode(VideoMode.SEND_RECEIVE, new CallCompletionHandler() {
				
				@Override
				public void onSuccess() {
					mLogger.fine("CP: Successfully enabled video");
					completionHandler.onSuccess();
				}
				
				@Override
				public void onError(CallException e) {
					mLogger.fine("CP: exception enabling video: " + e.getMessage());
					completionHandler.onError(e);
				}
			});
		} else {
			mLogger.severe("CP: Unable to enable video, capability not allowed: " + updateVideoModeCapability.getDenialReason());
		}
	}
	
	/**
	 * Sends a DTMF digit to the remote party
	 * 
	 * @param dtmfTone the tone to send
	 */
	public void sendDTMF(DTMFTone dtmfTone) {
		if (call != null) {
			Capability sendDTMFCapability = call.getSendDTMFCapability();
			if (sendDTMFCapability.isAllowed()) {
				// The provider DTMFTone is matched to DTMFType by constant name. A tone whose name
				// has no DTMFType counterpart makes valueOf throw IllegalArgumentException to the
				// caller.
				call.sendDTMF(DTMFType.valueOf(dtmfTone.name()));
			} else {
				mLogger.fine("CP: sendDTMF capability not allowed: " + sendDTMFCapability.getDenialReason());
			}
		} else {
			mLogger.fine("CP: call not found");
		}
	}
	
	public VideoMode getVideoMode() {
		// The pass-through getters from here on return null or false when there is no Call. Unlike
		// getCallType, they do not check callActive.
		VideoMode videoMode = null;
		if (call != null) {
			videoMode = call.getVideoMode();
		}
		return videoMode;
	}
	
	public List<VideoChannel> getVideoChannels() {
		List<VideoChannel> videoChannels = null;
		if (call != null) {
			videoChannels = call.getVideoChannels();
		}
		return videoChannels;
	}
	
	public boolean isVideoActive() {
		boolean isVideoActive = false;
		if (call != null) {
			isVideoActive = call.isVideoActive();
		}
		return isVideoActive;
	}
	
	public CallState getCallState() {
		CallState callState = null;
		if (call != null) {
			callState = call.getState();
		}
		return callState;
	}
	
	public void end() {
		// Only asks the Call to end. Local state is torn down only in onCallEnded, onCallFailed or
		// the disconnect task, not here.
		if (call != null) {
			call.end();
		}
	}
	
	public void readAudioDetails(final AudioDetailsCallback callback) {
		if (call != null) {
			// With no Call the callback is never invoked; otherwise the library's AudioDetails is
			// wrapped in the provider statistics type before being handed over.
			call.readAudioDetails(new AudioDetailsCompletionHandler() {
				
				@Override
				public void onCompleted(AudioDetails internalAudioDetails) {
					mLogger.finer("CP: retrieved audio statistics");
					
					com.jaltatia.callprovider.statistics.AudioDetails audioDetails = new com.jaltatia.callprovider.statistics.AudioDetails(internalAudioDetails);
					callback.readComplete(audioDetails);
				}
			});
		}
	}
	
	public void readVideoDetails(final VideoDetailsCallback callback) {
		if (call != null) {
			call.readVideoDetails(new VideoDetailsCompletionHandler() {
				
				@Override
				public void onCompleted(List<VideoDetails> internalVideoDetailsList) {
					mLogger.fine("CP: retrieved video statistics for " + internalVideoDetailsList.size() + " video channels");
					// Only the first channel's statistics are passed on; with no channels the
					// callback is never invoked.
					if (!internalVideoDetailsList.isEmpty()) {
						com.jaltatia.callprovider.statistics.VideoDetails videoDetails = new com.jaltatia.callprovider.statistics.VideoDetails(internalVideoDetailsList.get(0));
						callback.readComplete(videoDetails);
					}
				}
			});
		}
	}
	
	public String getRemoteAddress() {
		String remoteAddress = null;
		if (call != null) {
			remoteAddress = call.getRemoteAddress();
		}
		return remoteAddress;
	}
	
	
	public String getRemoteDisplayName() {
		String displayName = null;
		if (call != null) {
			displayName = call.getRemoteDisplayName();
		}
		
		return displayName;
	}
	
	public String getRemoteNumber() {
		String remoteNumber = null;
		if (call != null) {
			remoteNumber = call.getRemoteNumber();
		}
		
		return remoteNumber;
	}
	
	
	
	/**
	 * Returns whether or not the call signalling session is available
	 * 
	 * @return if call signalling session is available
	 */
	public boolean isServiceAvailable() {
		boolean isServiceAvailable = false;
		if (call != null) {
			// Reads the Call's own signalling availability rather than tracking the service events
			// above.
			isServiceAvailable = call.isServiceAvailable();
		}
		
		return isServiceAvailable;
	}

	
	/**
	 * Returns whether or not the remote call is held
	 * 
	 * @return if remote call is held
	 */
	public boolean isHeldRemotely() {
		boolean isHeldRemotely = false;
		if (call != null) {
            // heldRemotely is cleared when the call stops, so a new call does not start held.
            isHeldRemotely = heldRemotely;
		}
		return isHeldRemotely;
	}
	
	
	/**
	 * Toggles 'Speaker Mute' on/off for the current call.
	 * 
	 * @param isMuted on/off
	 */
	public void muteSpeaker(final boolean isMuted, final CompletionHandler completionHandler) {
		// Same states as mute, but nothing is cached, so a request outside them is only logged and
		// lost, and completionHandler is not called.
		if (hasCallState(REMOTE_ALERTING, IDLE, ESTABLISHED, RENEGOTIATING, FAR_END_RENEGOTIATING)) {
			if (isMuted) {
				Capability muteCapability = call.getSilenceSpeakerCapability();
				if (muteCapability.isAllowed()) {
					call.silenceSpeaker(true, new CallCompletionHandler() {

						@Override
						public void onSuccess() {
							mLogger.fine("CP: Speaker muted successfully");
							completionHandler.onSuccess();
						}
			            @Override
						public void onError(CallException e) {
                            mLogger.severe("CP: Exception in muteSpeaker " + e.getMessage());
                            completionHandler.onError(e);
                        }
					});
				} else {
                    mLogger.fine("CP: muteSpeaker capability not supported: " + muteCapability.getDenialReason());
				}
			} else {
				Capability unmuteCapability = call.getUnsilenceSpeakerCapability();
				if (unmuteCapability.isAllowed()) {
					call.silenceSpeaker(false, new CallCompletionHandler() {

						@Override
						public void onSuccess() {
							mLogger.fine("CP: Speaker unmuted successfully");
							completionHandler.onSuccess();
						}

						@Override
						public void onError(CallException e) {
                            mLogger.severe("CP: Exception in unmuteSpeaker " + e.getMessage());
                            completionHandler.onError(e);
                        }
					});
				} else {
                    mLogger.fine("CP: unmuteSpeaker capability not supported: " + unmuteCapability.getDenialReason());
				}
			}
		} else {
			mLogger.info("CP: Unable to mute/unmute speaker in the current call state: " + (getCallState()));
		}
	}
	
	
	/**
	 * Checks whether or not speaker (incoming audio) is muted. While the call is in a media state
	 * this method returns the REAL mute state of the speaker, otherwise the cached state.
	 * @return <code>true</code> is audio is muted
	 */
	public boolean isSpeakerMuted() {
		// Same fallback rule as isAudioMuted, but speakerMuted is never assigned in this class, so
		// outside media states the answer is false.
		boolean isSpeakerMuted = speakerMuted;
		if (hasCallState(CallState.IDLE, CallState.ESTABLISHED, CallState.RENEGOTIATING, CallState.FAR_END_RENEGOTIATING)) {
			isSpeakerMuted = call.isSpeakerSilenced();
		}
		return isSpeakerMuted;
	}

	
	/**
	 * Checks whether or not call is held. This method returns the REAL hold state
	 * of the call, not the cached state. 
	 * @return <code>true</code> if the call is held
	 */	
	public boolean isHeld() {
		// Without a call (before onCallStarted and after stopCall) nothing is held.
		return call != null && call.getState() == CallState.HELD;
	}
	
	/**
	 * Holds the call
	 */	
	public void hold(final CompletionHandler completionHandler) {
		// Hold is attempted only from ESTABLISHED. In any other state, including HELD, nothing is
		// logged and completionHandler is not called.
		if (hasCallState(ESTABLISHED)) {
			Capability holdCapability = call.getHoldCapability();
			if (holdCapability.isAllowed()) {
				call.hold(new CallCompletionHandler() {
					@Override
					public void onSuccess() {
						mLogger.fine("CP: Call is held successfully");
						completionHandler.onSuccess();
					}
					@Override
					public void onError(CallException e) {
                        mLogger.severe("CP: Exception in call's holding " + e.getMessage());
                        completionHandler.onError(e);
					}
				});
			} else {
				mLogger.fine("CP: Hold capability not supported: " + holdCapability.getDenialReason());
			}
		}
	}
	
	
	/**
	 * Unholds the call
	 */	
	public void unhold(final CompletionHandler completionHandler) {
		// The mirror of hold: only HELD can be unheld, and other states return silently.
		if (hasCallState(HELD)) {
			Capability unholdCapability = call.getUnholdCapability();
			if (unholdCapability.isAllowed()) {
				call.unhold(new CallCompletionHandler() {
					@Override
					public void onSuccess() {
						mLogger.fine("CP: Call is unheld successfully");
						completionHandler.onSuccess();
					}
					@Override
					public void onError(CallException e) {
						mLogger.severe("CP: Exception in call's unholding " + e.getMessage());
						completionHandler.onError(e);
					}
				});
			} else {
				mLogger.fine("CP: Unhold capability not supported: " + unholdCapability.getDenialReason());
			}
		}
	}
	
	// event publishing methods
	
	private void doPublishNotification(Event event, InteractionError error) {
		// Each overload wraps its data in the matching notification type and posts it to the
		// default EventBus; the doNotify overloads differ only in parameter type.
		doNotify(new InteractionNotification(event).withError(error));
	}
	
	private void doPublishNotification(Event event, com.jaltatia.callprovider.enums.CallEndReason endReason) {
		doNotify(new InteractionNotification(event).withCallEndReason(endReason));
	}
	
	private void doPublishNotification(Event event) {
		doNotify(new InteractionNotification(event));
	}
	
	private void doPublishNotification(VideoStreamNotification.Stream stream) {
		doNotify(new VideoStreamNotification(stream));
	}
	
	private void doPublishNotification(MediaNotification.Event event, boolean state) {
		// The boolean is carried by setMediaStateChanged and is used alike for audio, speaker and
		// video mute changes.
		doNotify(new MediaNotification(event).setMediaStateChanged(state));
	}
	
	private void doNotify(InteractionNotification notification) {
		EventBus.getDefault().post(notification);
	}
	
	private void doNotify(MediaNotification notification) {
		EventBus.getDefault().post(notification);
	}
	
	private void doNotify(VideoUpdatedNotification notification) {
		EventBus.getDefault().post(notification);
	}
	
	private void doNotify(VideoStreamNotification notification) {
		EventBus.getDefault().post(notification);
	}

	
	public CallType getCallType(){
		CallType result = null;
		// Also requires callActive, so it returns null whenever hasCallState would be false.
		if (call != null && isCallActive()) {
			 result = call.getCallType();
		}
		return result;
	}
}
