package com.jaltatia.clientservices.provider.cellularcallstatus;

/**
 * CellularCallEventNotifier
 * This class implements a pass-thru {@link CellularCallEventListener}, such that it can do two things:
 * <ol>
 * <li>First, it implements {@link CellularCallEventListener}, and registers with the {@link CellularCallMonitor} using
 * <code>CellularCallEventNotifier.this</code> instance.
 * <li>Second, once it gets notified by a {@link CellularCallEventListener} event, it just applies it to the JNI event.
 * </ol>
 * @see CellularCallEventListener
 */
public class CellularCallEventNotifier implements CellularCallEventListener
{
    /**
     * No Java code in this class reads or writes this field.
     */
    private long mNativeStorage;
    private CellularCallMonitor callMonitor = null;
  
    /**
     * Notify cellular call is in active state.
     */
    @Override
    public void onActiveCall() {
        nativeOnActiveCall();
     }

    /**
     * Notify cellular call is in incoming state.
     */
    @Override
    public void onIncomingCall()
     {
        nativeOnIncomingCall();
    }

    /**
     * Notify cellular call is in disconnection state.
     */
    @Override
    public void onDisconnectedCall()
    {
         nativeOnDisconnectedCall();
     }

     /**
      * Idempotent: a second call while a monitor exists does nothing. The listener is added before
      * monitoring starts, so any broadcast arriving right after registration reaches this object.
      */
     public void startMonitoring()
     {
         if (callMonitor == null) {
             callMonitor = new CellularCallMonitorImpl();
             callMonitor.addListener(this);
             callMonitor.startMonitoring();
         }
     }

    /**
     * The listener is removed first so no further native callbacks fire. Dropping the monitor
     * makes the next startMonitoring build a fresh one, so each monitor is started at most once
     * from here.
     */
    public void stopMonitoring()
    {
        if (callMonitor != null)
        {
            callMonitor.removeListener(this);
            callMonitor.stopMonitoring();
            callMonitor=null;
        }
    }

    /**
     * Get cellular call presence
     * @return true if there is any cellular call present
     */
    public boolean hasCall()
    {
        // Returns false whenever monitoring is stopped, even if a call is in progress.
        if (callMonitor != null) {
           return callMonitor.hasCellularCalls();
        }
        return false;
    }

    /**
     * notifies cellular call is in active state.
     */
    private native void nativeOnActiveCall();

    /**
     * Notifies cellular call is in in disconnection state.
     */
    private native void nativeOnDisconnectedCall();


    /**
     * notify cellular call is in incoming state.
     */
    private native void nativeOnIncomingCall();

}
