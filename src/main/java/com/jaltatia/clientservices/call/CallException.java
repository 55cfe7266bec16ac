/*
 * Checked exception that reaches CallListener.onCallFailed and CallCompletionHandler.onError.
 */
package com.jaltatia.clientservices.call;

/**
 * Failure of a call or of a call request. Besides the {@link CallError} it carries the protocol
 * error code and reason the far end gave, when there was one (0 and empty otherwise).
 */
public class CallException extends Exception
{
    private final CallError mError;
    private final int mProtocolErrorCode;
    private final String mProtocolReason;

    public CallException(CallError error)
    {
        // The message is the text Call error: followed by the CallError's string form. The
        // protocol code is 0 and the reason is empty, never null.
        this("Call error: " + error, error, 0, "");
    }

    public CallException(String message, CallError error, int protocolErrorCode, String protocolReason)
    {
        super(message);
        mError = error;
        mProtocolErrorCode = protocolErrorCode;
        mProtocolReason = protocolReason;
    }

    public CallError getError()
    {
        return mError;
    }

    public int getProtocolErrorCode()
    {
        return mProtocolErrorCode;
    }

    public String getProtocolReason()
    {
        return mProtocolReason;
    }
}
