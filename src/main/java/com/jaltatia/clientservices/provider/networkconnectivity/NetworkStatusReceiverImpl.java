package com.jaltatia.clientservices.provider.networkconnectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.base.NetworkType;
import com.jaltatia.clientservices.base.NetworkUtil;
import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.provider.networkconnectivity.NetworkStatusListener.NetworkChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class NetworkStatusReceiverImpl extends BroadcastReceiver implements NetworkStatusReceiver
{
    /**
     * Set of NetworkStatusListeners.
     */
    private final Set<NetworkStatusListener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Preferred network type to track
     */
    private NetworkType mNetworkPreference = NetworkType.NONE;
    
    /**
	 * Network status for the tracking network when the events were received..
	 */
    private boolean mPreviouslyConnected = false;
    
    /**
	 * Last registered network type
	 */
    private NetworkType mCurrentNetworkType = NetworkType.NONE;
    
    /*
     * Flag indicating whether connection change is a first received event
     */
    private boolean mIsFirstOnReceiveEvent = true;

    /**
	 * Name of the previously tracked network.
	 */
    private String mPreviousNetworkName = null;
    
     /**
	 * IP address tokens of the previously tracked network.
	 */
    private ArrayList<String> mPreviousIPToken = null;
    
    private ConnectivityManager mConnectivityManager;
    private NetworkCallback mCellularNetworkCallback;
    private NetworkCallback mWifiNetworkCallback;
    private NetworkCallback mLinkPropertiesChangedCallback;

    /**
     * Constructor
     * @param networkTypePreference The preferred network type to track
     */
    public NetworkStatusReceiverImpl(NetworkType networkTypePreference)
    {   
        Log.d("NetworkStatusReceiverImpl()");
    	mNetworkPreference = networkTypePreference;
    }

    /**
     * Starts this NetworkStatusReceiver to listen for changes in network conditions
     */
    @Override
    public synchronized void start()
    {
    	IntentFilter networkStatusFilter = new IntentFilter();
    	Context context = App.getContext();
    	
        Log.d("NetworkStatusReceiverImpl.start(): registering as CONNECTIVITY_ACTION receiver" );
        // The manager is fetched before the receiver and callbacks are registered, because
        // onReceive and every callback dereference it.
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkStatusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Android 14 (UPSIDE_DOWN_CAKE) and later take an explicit export flag for
        // context-registered receivers. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
           context.registerReceiver(this, networkStatusFilter, Context.RECEIVER_EXPORTED);
        } else {
           context.registerReceiver(this, networkStatusFilter);
        }
        registerLinkPropertiesChangedCallback();

        /* If the network preference is set to WAN, then register the cellular and wifi network callbacks 
         * to track default network, when user turns on WIFI network on the device.
         */
        if(mNetworkPreference == NetworkType.WAN) {
           registerForNetworkChangeNotifications();
        }
    }

    /**
     * Stops this NetworkStatusReceiver from listening for changes in network conditions
     */
     @Override
     public synchronized void stop()
     {
        Log.d("NetworkStatusReceiverImpl.unregisterListener(): unregistering as CONNECTIVITY_ACTION receiver" );
        // The process binding is removed before the WAN callbacks are unregistered, so listeners
        // receive onProcessBoundToCellular(false) if the unbind succeeds.
        if(mNetworkPreference == NetworkType.WAN) {
            resetProcessDefaultNetworkAsCellular();
            unRegisterNetworkChangeNotifications();
        }

        if(mConnectivityManager != null) {
           mConnectivityManager.unregisterNetworkCallback(mLinkPropertiesChangedCallback);
        }

        // Android throws IllegalArgumentException for a receiver that is not registered, so stop()
        // must follow a matching start().
        App.getContext().unregisterReceiver(this);
     }

    /**
     * Adds a NetworkStatusListener to the set of registered listeners.
     * 
     * @param listener
     *            The NetworkStatusListener to be registered
     */
    @Override
    public synchronized void registerListener(NetworkStatusListener listener)
    {
		Log.d("NetworkStatusReceiverImpl.registerListener()" );
    	// A CopyOnWriteArraySet ignores a second add of an equal listener. Notification loops
    	// iterate over a snapshot, so listeners may register or unregister from inside a callback.
    	mListeners.add(listener);
    }

    /**
     * Removes a NetworkStatusListener from the set of registered listeners.
     * 
     * @param listener
     *            The NetworkStatusListener to be unregistered
     */
    @Override
    public synchronized void unregisterListener(NetworkStatusListener listener)
    {
		Log.d("NetworkStatusReceiverImpl.unregisterListener()" );
        mListeners.remove(listener);
    }

    /**
     * Handles the reception of an intent for ConnectivityManager.CONNECTIVITY_ACTION
     * @param context The Context in which the receiver is running
     * @param intent The intent being received.
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
		Log.d("NetworkStatusReceiverImpl onReceive");

        // In WAN mode the broadcast is ignored, and the network callbacks registered in start()
        // drive handleNetworkChange. Processing both would report each change twice.
        if(mNetworkPreference != NetworkType.WAN) {
           NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
           handleNetworkChange(activeNetworkInfo);
        }
    }

    /*
     * This method is used to compare two lists of IP addresses.
     *
     * @param: v1 list of IP addresses
     * @param: v2 list of IP addresses
     *
     * @return: True if both the lists have same values and false otherwise
    */

    private boolean hasTheSameValues ( ArrayList<String> v1, ArrayList<String> v2){
        // Check for their existence and size them
        if(((v1 == null) && !(v2== null)) || ((v2 == null) && !(v1== null)))
            return false;
        // Both lists are non-null by this point only if the check above rejected exactly one null.
        if (v2.size() !=v1.size())
            return false;

        // Sorted copies make the comparison order-insensitive without reordering the callers'
        // lists. Duplicates still count: [a, b] equals [b, a], but [a, a, b] differs from [a, b,
        // b].
        ArrayList<String> v1Temp = new ArrayList<String>(v1);
        ArrayList<String> v2Temp = new ArrayList<String>(v2);
        Collections.sort(v1Temp);
        Collections.sort(v2Temp);
       return v1Temp.equals(v2Temp);
    }

    /**
     * Utility method to determine whether the network connection changed
     * from one network to another
     * @param currentlyConnected 
     */
    private boolean hasNetworkSwitched(boolean currentlyConnected, 
    		NetworkType currentNetworkType, String currentNetworkName, ArrayList<String> curIPTokensList)
    {
		boolean result = false;
		// A switch needs a connection both before and now. A reconnect after a gap is reported as
		// NETWORK_CONNECTED even when it lands on a different network.
		boolean remainedConnected = ( currentlyConnected && mPreviouslyConnected);
		// The token list is compared on every event, including disconnected ones, but only matters
		// when remainedConnected is true.
		boolean hasIPAddressListChanged = !hasTheSameValues (mPreviousIPToken, curIPTokensList);
		Log.d(String.format("NetworkStatusReceiverImpl hasIPAddressListChanged = %1$s",
				Boolean.toString(hasIPAddressListChanged)));
		boolean hasNetworkNameChanged = false;
		// The name counts only when a previous name was stored and we are connected now. Before
		// the first connection the name cannot trigger a switch, but the IP list still can.
		if ((mPreviousNetworkName != null) && (currentlyConnected == true))
		{
			hasNetworkNameChanged = !((mPreviousNetworkName).equals(currentNetworkName));
		}

	    if ( remainedConnected && (hasIPAddressListChanged || hasNetworkNameChanged) )
		{
			result = true;
	    }

        return result;
    }


    private void logNetworkStateChange(
            NetworkStatusListener.NetworkChangeType networkChangeType,
            NetworkType currentNetworkType, String currentNetworkName, ArrayList<String> curIPTokensList)
    {
        switch(networkChangeType)
        {
            case NETWORK_DISCONNECTED:
                Log.d("NetworkStatusReceiverImpl Network state = Disconnected" );
                break;
                
            case NETWORK_SWITCHED:
                Log.d(String.format("NetworkStatusReceiverImpl Network state = Switched to %1$s, name = %2$s, token = %3$s", currentNetworkType, currentNetworkName, curIPTokensList));
                break;
                
            case NETWORK_CONNECTED:
                Log.d(String.format("NetworkStatusReceiverImpl Network state = Connected to %1$s, name = %2$s, token = %3$s", currentNetworkType, currentNetworkName, curIPTokensList));
                break;
        }
    }
    
    private void notifyNetworkStatusChanged(
    		NetworkStatusListener.NetworkChangeType networkChangeType, NetworkType currentDataNetworkType)
    {
		
		// Runs on whichever thread delivered the event: the broadcast thread for onReceive, or the
		// ConnectivityManager callback thread for network callbacks.
		for(NetworkStatusListener listener : mListeners)
        {
            listener.onNetworkStatusChanged(networkChangeType, currentDataNetworkType);
        }
    }

    private void notifyProcessBoundToCellular(final boolean bIsProcessBoundToCellular)
    {

        for(NetworkStatusListener listener : mListeners)
        {
            // Called only after a successful bind (true) or a successful unbind (false).
            listener.onProcessBoundToCellular(bIsProcessBoundToCellular);
        }
    }

    /*
     * This method determines the kind of network change from the network status flags.
     * 
     * @param currentlyConnected whether the network is currently connected
     * @param hasNetworkChanged whether the connected network has switched
     * 
     * @return the matching network change type
     */
    private static NetworkStatusListener.NetworkChangeType getNetworkChangeType(boolean currentlyConnected, boolean hasNetworkChanged)
    {
        NetworkChangeType networkChangeType;
        if (currentlyConnected)
        {
            if (hasNetworkChanged)
            {
                networkChangeType = NetworkChangeType.NETWORK_SWITCHED;
            }
            else
            {
                networkChangeType = NetworkChangeType.NETWORK_CONNECTED;
            }
        }
        else
        {
            // hasNetworkSwitched only returns true when currentlyConnected is true, so reaching
            // this branch means the two flags were computed inconsistently.
            if (hasNetworkChanged)
            {
                // Shouldn't be possible
                throw new AssertionError("Unexpected combination of flags");
            }
            else
            {
                networkChangeType = NetworkChangeType.NETWORK_DISCONNECTED;
            }
        }
        
        return networkChangeType;
        
    }

    /**
	 * This method handles the change in network interface by notifying the change to network status listeners
	 *
     * @param activeNetworkInfo Object containing information on the state of a network
	 */
    private synchronized void handleNetworkChange (NetworkInfo activeNetworkInfo) {
        boolean currentlyConnected = false;
        boolean hasNetworkChanged = false;

        Log.d(String.format("NetworkStatusReceiverImpl.handleNetworkChange() , mNetworkPreference = %1$s",
                mNetworkPreference.toString()));

        if(activeNetworkInfo != null)
        {
           Log.d(String.format(
                    "NetworkStatusReceiverImpl ActiveNetworkInfo detailed state = %1$s, isConnected = %2$s, isConnectedOrConnecting = %3$s",
                    activeNetworkInfo.getDetailedState(), String.valueOf(activeNetworkInfo.isConnected()),
                    String.valueOf(activeNetworkInfo.isConnectedOrConnecting())));
        }
        else
        {
            Log.d("NetworkStatusReceiverImpl activeNetworkInfo is NULL");
        }

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
        {
           currentlyConnected = true;
        }

	    // A null activeNetworkInfo is passed straight to NetworkUtil. It means "not connected" for
	    // the flags above.
	    NetworkType latestNetworkType = NetworkUtil.getNetworkType(activeNetworkInfo);
        String currentNetworkName = NetworkUtil.getNetworkName(activeNetworkInfo);
        // The token list comes from NetworkUtil and is not tied to activeNetworkInfo.
        ArrayList<String> curIPTokensList = NetworkUtil.getIPAddressesToken();
	    boolean connectionStatusChanged = !(currentlyConnected == mPreviouslyConnected);    

	    hasNetworkChanged = hasNetworkSwitched(currentlyConnected,
                latestNetworkType, currentNetworkName, curIPTokensList);

        Log.d(String.format("NetworkStatusReceiverImpl CurrentlyConnected = %1$s, CurrentNetworkName =%2$s, CurrentIPToken = %3$s, LatestNetworkType = %4$s",
                                    String.valueOf(currentlyConnected), currentNetworkName, curIPTokensList, latestNetworkType));
        Log.d(String.format("NetworkStatusReceiverImpl ConnectionStatusChanged = %1$s, NetworkSwitched =%2$s",
                String.valueOf(connectionStatusChanged), String.valueOf(hasNetworkChanged)));

        // Listeners hear only about edges. Connected→connected on the same name and IP tokens
        // notifies nothing. Disconnected→connected gives NETWORK_CONNECTED, connected→disconnected
        // gives NETWORK_DISCONNECTED, and connected→connected with a new name or token list gives
        // NETWORK_SWITCHED.
        if ( (connectionStatusChanged) || hasNetworkChanged )
        {
                NetworkChangeType networkChangeType = getNetworkChangeType(currentlyConnected, hasNetworkChanged);
                logNetworkStateChange(networkChangeType, latestNetworkType, currentNetworkName, curIPTokensList);
                // Name, type and tokens are saved only while connected. After a disconnect they
                // keep describing the last connected network, and that saved state is what the
                // link-properties callback compares against.
                if (currentlyConnected)
                {
                    mCurrentNetworkType = latestNetworkType;
                    mPreviousNetworkName = currentNetworkName;
                    mPreviousIPToken = curIPTokensList;
                }
                // Stored state is updated before listeners run, so a listener that causes a new
                // event sees the new baseline.
                mPreviouslyConnected =  currentlyConnected;
                
                Log.d(String.format("NetworkStatusReceiverImpl networkChangeType = %1$s, latestNetworkType =%2$s",
                        String.valueOf(networkChangeType), String.valueOf(latestNetworkType))); 
              notifyNetworkStatusChanged(networkChangeType, latestNetworkType);
        }
    }

    /**
    * This method is to set the default network of process as cellular network.
    * This method is to be called if the process is bound to Wi-Fi interface but application has to move
    * call Traffic on Wi-Fi default interface to cellular interface.
    *
    * @param: activeNetworkInfo The network information currently bounded to the application.
    * @param: cellularNetwork The cellular network information which is intended to be set to default process.
    *
    * @return: Network information if the cellular network is bounded to the process or
    * same network info which was passed as param.
    */

    private NetworkInfo setProcessDefaultNetworkAsCellular(NetworkInfo activeNetworkInfo,
                                                           final Network cellularNetwork) {
        NetworkInfo networkInfo = null;

        // The info is read before binding so that both the success and the failure log can name
        // the network.
        networkInfo = mConnectivityManager.getNetworkInfo(cellularNetwork);
        // Binding sends all of this process's sockets over cellular, even when Wi-Fi is the system
        // default. Listeners are told only when the bind succeeds.
        if (mConnectivityManager.bindProcessToNetwork(cellularNetwork))
        {
            Log.d(String.format("NetworkStatusReceiverImpl : setProcessDefaultNetwork successful for network type = %1$s and sub-type = %2$s",
                    networkInfo.getTypeName(),
                    networkInfo.getSubtypeName()));
            activeNetworkInfo = networkInfo;
            notifyProcessBoundToCellular(true);
        } 
        else
        {
            Log.d(String.format("NetworkStatusReceiverImpl : setProcessDefaultNetwork failed for network type = %1$s and sub-type = %2$s",
                    networkInfo.getTypeName(),
                    networkInfo.getSubtypeName()));
        }
        
        // On failure the caller's original active info is returned unchanged, so the change is
        // judged on the system default network.
        return activeNetworkInfo;
    }

    /**
    * This method is to register the Cellular and Wi-Fi networks.
    *
    */
    private void registerForNetworkChangeNotifications() {

        Log.d("NetworkStatusReceiverImpl registerForNetworkChangeNotifications");

    /*
     * This is to create a request for registering to cellular network.
     */
        NetworkRequest cellularRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

/**
 * This is used to register to cellular network, if the process
 * has to be bound to cellular interface without network interface
 * change update from system.
 * */

        mCellularNetworkCallback = new NetworkCallback() {
            @Override
            public void onAvailable(final Network network)
/* This is called when a cellular network matching the request becomes available.
 * The process is then bound to that network.
 */
            {
                Log.d(String.format(
                        "NetworkStatusReceiverImpl Cellular Network connectivity gained. " +
                                "Handle :- = %1$s, sub Type :- %2$s, IP address :- %3$s",
                                network.getNetworkHandle(),
                                mConnectivityManager.getNetworkInfo(network).getSubtypeName(),
                                mConnectivityManager.getLinkProperties(network).getLinkAddresses()));
                NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                // From here on the tracked network is the bound cellular one, whatever the system
                // default is.
                activeNetworkInfo = setProcessDefaultNetworkAsCellular (activeNetworkInfo, network);
                handleNetworkChange(activeNetworkInfo);
            }

            @Override
            public void onLost(final Network network) {
/* This is called when the cellular network is lost.
 * It tracks only the network same as registered network request.
 * */
                Log.d("NetworkStatusReceiverImpl Cellular Network connectivity lost");
                // The process is unbound first so that getActiveNetworkInfo reports the system
                // default and not the lost cellular network.
                resetProcessDefaultNetworkAsCellular();
                NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                handleNetworkChange(activeNetworkInfo);
            }

            @Override
            public void onCapabilitiesChanged(final Network network,
                                              final NetworkCapabilities networkCapabilities) {
/*
* This is called when there is a change in networkCapabilities of the cellular network.
* It tracks only the network same as registered network request. 
* */
                Log.d(String.format(
                        "NetworkStatusReceiverImpl Cellular Network capabilities changed. " +
                                "Handle :- = %1$s , sub Type :- %2$s, IP address :- %3$s",
                                network.getNetworkHandle(),
                                mConnectivityManager.getNetworkInfo(network).getSubtypeName(),
                                mConnectivityManager.getLinkProperties(network).getLinkAddresses()));
            }

            @Override
            public void onLinkPropertiesChanged(final Network network,
                                                final LinkProperties linkProperties) {
/*
* This is called when there is a change in linkProperty of the cellular network.
* It tracks only the network same as registered network request. 
* */
                Log.d(String.format(
                        "NetworkStatusReceiverImpl Cellular Network link properties changed. " +
                                "Handle :- = %1$s, sub Type :- %2$s, IP address :- %3$s",
                                network.getNetworkHandle(),
                                mConnectivityManager.getNetworkInfo(network).getSubtypeName(),
                                linkProperties.getLinkAddresses()));
            }
        };
        // requestNetwork, unlike registerNetworkCallback, asks the system to bring up and keep a
        // cellular network even while Wi-Fi is the default. That is what lets the process stay on
        // cellular.
        mConnectivityManager.requestNetwork(cellularRequest, mCellularNetworkCallback);

/*
* This is to create a request for Wi-Fi network.
* */
        NetworkRequest wifiRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

/**
 * This is used to register to wifi network, if the user has turned on wifi.
 * */

        mWifiNetworkCallback = new NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
/* This is called when Android connects to a Wi-Fi network.
 * */
                Log.d("NetworkStatusReceiverImpl wifi Network connectivity gained. ");
                NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                // While the process is bound to cellular, the bound network's info is used. Wi-Fi
                // coming or going then does not count as a switch away from cellular.
                Network activeNetwork = mConnectivityManager.getBoundNetworkForProcess();
                if (activeNetwork != null)
                {
                    activeNetworkInfo = mConnectivityManager.getNetworkInfo(activeNetwork);
                }
                handleNetworkChange(activeNetworkInfo);
            }

            @Override
            public void onLost(final Network network) {
/*
* This is called when Android disconnects from a Wi-Fi network.
* */
                Log.d("NetworkStatusReceiverImpl wifi Network connectivity lost");
                NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                Network activeNetwork = mConnectivityManager.getBoundNetworkForProcess();
                if (activeNetwork != null)
                {
                    activeNetworkInfo = mConnectivityManager.getNetworkInfo(activeNetwork);
                }
                handleNetworkChange(activeNetworkInfo);
            }
        };
        mConnectivityManager.requestNetwork(wifiRequest, mWifiNetworkCallback);
    }
    
     /**
    * This method is to unregister the Cellular and Wi-Fi networks.
    *
    */
    private void unRegisterNetworkChangeNotifications() {
        // Guarded because stop() may run when start() never fetched a manager.
        if(mConnectivityManager != null) {
            mConnectivityManager.unregisterNetworkCallback(mCellularNetworkCallback);
            mConnectivityManager.unregisterNetworkCallback(mWifiNetworkCallback);
        }
    }

    private void resetProcessDefaultNetworkAsCellular() {
        // Binding to null restores the system default network for the whole process. It is called
        // from stop() and from the cellular onLost callback.
        if (mConnectivityManager.bindProcessToNetwork(null))
        {
            notifyProcessBoundToCellular(false);
            Log.d("NetworkStatusReceiverImpl : Cellular Network reset successfully. ");
        }
        else
        {
            Log.d("NetworkStatusReceiverImpl : Cellular Network reset failed. ");
        }
    }

    private void registerLinkPropertiesChangedCallback() {
        if (mConnectivityManager != null) {
            // A builder with no added transports or capabilities, so the request is not limited to
            // one transport. This callback is registered for every preference.
            NetworkRequest request = new NetworkRequest.Builder().build();

            /**
             * This is to get notification for network events
             * like switching Ip address, switch vpn etc.
             * */
            mLinkPropertiesChangedCallback = new NetworkCallback() {
                @Override
                public void onLinkPropertiesChanged(final Network network, final LinkProperties linkProperties) {
                    Log.d(String.format("NetworkStatusReceiverImpl: changed link properties  :- = %1$s",
                            linkProperties));
                    boolean currentlyConnected = false;
                    NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                    // When the process is bound to a network, that network's info replaces the
                    // system default, so a cellular-bound process is judged by cellular.
                    Network activeNetwork = mConnectivityManager.getBoundNetworkForProcess();
                    boolean sameNetworkName = false;
                    if (activeNetwork != null) {
                        activeNetworkInfo = mConnectivityManager.getNetworkInfo(activeNetwork);
                    }
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        currentlyConnected = true;
                    }
                    if ((mPreviousNetworkName != null) &&
                            (mPreviousNetworkName.equals(NetworkUtil.getNetworkName(activeNetworkInfo)))) {
                        sameNetworkName = true;
                    }
                    Log.d(String.format("NetworkStatusReceiverImpl mCurrentNetworkType :- = %1$s, " +
                                    "getNetworkType :- %2$s, mPreviouslyConnected :- %3$s , " +
                                    "currentlyConnected :- %4$s, sameNetworkName : - %5$s",
                            mCurrentNetworkType.toString(), NetworkUtil.getNetworkType().toString(),
                            Boolean.toString(mPreviouslyConnected), Boolean.toString(currentlyConnected),
                            Boolean.toString(sameNetworkName)));
                    // Only an address change on the same network is forwarded. Type, name and
                    // connected state must all match the last connected network, so
                    // handleNetworkChange can only see a changed IP token list and report
                    // NETWORK_SWITCHED. Any other change is left to the broadcast or the Wi-Fi and
                    // cellular callbacks.
                    if ((mCurrentNetworkType == NetworkUtil.getNetworkType(activeNetworkInfo)) &&
                            (mPreviouslyConnected) && (currentlyConnected == true) && (sameNetworkName == true)) {
                        handleNetworkChange(activeNetworkInfo);
                    }
                }
            };
            mConnectivityManager.registerNetworkCallback(request, mLinkPropertiesChangedCallback);
            Log.d("NetworkStatusReceiverImpl: mLinkPropertiesChangedCallback has been registered");
        }
    }
}
