/*
 * Java side of a natively backed mobile link. Connect, disconnect and the status queries are
 * native, and native code reports back through the private On... methods. Those methods either
 * complete the CallCompletionHandler passed with that request or notify every registered listener.
 * The static block runs nativeInit once per class load, and finalize calls nativeFinalize.
 * Discovery asks native code for the DataRetrieval tied to a watcher, resets it, then hands it to
 * the private native discover.
 */
package com.jaltatia.clientservices.call.conference;

import com.jaltatia.clientservices.call.CallCompletionHandler;
import com.jaltatia.clientservices.call.CallError;
import com.jaltatia.clientservices.call.CallException;
import com.jaltatia.clientservices.common.DataRetrieval;
import com.jaltatia.clientservices.common.DataRetrievalWatcher;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class ConferenceMobileLinkImpl
    implements ConferenceMobileLink
{
	/**
	 * Set to 0 here and never touched again in Java, so any other value comes from native code.
	 */
	private long 	
		mNativeStorage;
	private Set<ConferenceMobileLinkListener> 
		mListeners;		

	
    static
	{	nativeInit();
	}

	
	ConferenceMobileLinkImpl()
	{
		mNativeStorage = 0;
        // Ignores duplicate listeners. Dispatch loops iterate a snapshot, so a listener may add or
        // remove listeners during a callback without a ConcurrentModificationException.
        mListeners = new CopyOnWriteArraySet<ConferenceMobileLinkListener>();
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void finalize() throws Throwable
	{
		// Native teardown runs before the superclass finalizer.
		nativeFinalize();
		super.finalize();	
	}
	
	@Override
	public void addListener(ConferenceMobileLinkListener conferenceMobileLinkListener)
	{
		mListeners.add(conferenceMobileLinkListener);
	}
	
	@Override
	public void removeListener(ConferenceMobileLinkListener conferenceMobileLinkListener)
	{
		mListeners.remove(conferenceMobileLinkListener);
	}
	
    @Override
	public void discover(DataRetrievalWatcher<ConferenceRoomSystemInformation> watcher)
    {
        // A null watcher is rejected before any native call is made.
        if(watcher == null)
            throw new IllegalArgumentException("Watcher argument can't be null.");

        DataRetrieval<ConferenceRoomSystemInformation> dataRetrieval = (DataRetrieval<ConferenceRoomSystemInformation>) getDataRetrievalFromWatcher(watcher);
        // reInitialize always runs before the native discover, on every call.
        dataRetrieval.reInitialize();
        discover(dataRetrieval);
    }

	@Override
	public native void connect(
            String roomSystemAddress,
            String displayName,
            CallCompletionHandler callCompletionHandler);
	
	@Override
	public native void disconnect(
	        boolean sendEndCall, 
            CallCompletionHandler callCompletionHandler);

	@Override
	public native String getCurrentRoomSystemAddress();

	@Override
	public native ConferenceMobileLinkConnectionStatus getMobileLinkConnectionStatus();

    @Override
	public native String getRoomSystemParticipantId();

    // Called from native code
    // *********************************************************************************************

	@SuppressWarnings("unused")
	private void OnConferenceMobileLinkConnectionSuccessful(
			CallCompletionHandler callCompletionHandler)
	{
		// With a null handler the outcome is dropped silently.
		if (callCompletionHandler != null) 
		{
			callCompletionHandler.onSuccess();
		}	
	}
	
	@SuppressWarnings("unused")
    private void OnConferenceMobileLinkConnectionFailed(
			CallError callError, 
			int protocolErrorCode, 
			String protocolReasonPhrase,
			CallCompletionHandler callCompletionHandler)
	{ 
		if (callCompletionHandler != null)
		{
			// callError must be non-null because toString is called on it. The exception carries
			// the error together with the protocol code and reason phrase.
			callCompletionHandler.onError(new CallException("Connection to the specified room system has failed: " + callError.toString(), callError, protocolErrorCode, protocolReasonPhrase));
		}
	}
	
	@SuppressWarnings("unused")
	private void OnConferenceMobileLinkConnected(
			ConferenceMobileLinkConnectionDetails connectionDetails) 
	{
        // Listeners run synchronously in insertion order; an exception thrown by one stops the
        // remaining listeners from being notified.
        for (ConferenceMobileLinkListener listener : mListeners) {
		    listener.onConferenceMobileLinkConnected(this, connectionDetails);
        }
	}

	@SuppressWarnings("unused")
	private void OnConferenceMobileLinkDisconnectionSuccessful(
			CallCompletionHandler callCompletionHandler)
	{
		if (callCompletionHandler != null) 
		{
			callCompletionHandler.onSuccess();
		}	
	}
	
	@SuppressWarnings("unused")
	private void OnConferenceMobileLinkDisconnectionFailed(
			CallError callError, 
			int protocolErrorCode, 
			String protocolReasonPhrase,
			CallCompletionHandler callCompletionHandler)
	{ 
		if (callCompletionHandler != null)
		{
			callCompletionHandler.onError(new CallException("Termination of the mobile link connection has failed: " + callError.toString(), callError, protocolErrorCode, protocolReasonPhrase));
		}
	}
	
	@SuppressWarnings("unused")
	private void OnConferenceMobileLinkDisconnected(boolean ended) 
	{
        for (ConferenceMobileLinkListener listener : mListeners) {
		    listener.OnConferenceMobileLinkDisconnected(this, ended);
        }
	}

	private native static void 
		nativeInit();
	private native void 
		nativeFinalize();

    /**
     * Native overload that the public discover delegates to once the retrieval has been reset.
     */
    private native void discover(DataRetrieval<ConferenceRoomSystemInformation> dataRetrieval);

    @SuppressWarnings("all")
    private native DataRetrieval<?> getDataRetrievalFromWatcher(DataRetrievalWatcher watcher);
}
