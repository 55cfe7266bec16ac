package com.jaltatia.clientservices.call;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ShadowClient;
import com.jaltatia.clientservices.common.Capability;
import com.jaltatia.clientservices.common.CapabilityDenialReason;
import com.jaltatia.clientservices.user.ShadowUser;
import com.jaltatia.clientservices.user.User;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native core's side of CallService: VoIP calling is allowed while the user is
 * registered; createCall makes a CallImpl, attaches it (ShadowCallImpl plays the call) and reports
 * it created; {@link #receiveCall} plays a far end calling in. Callbacks go through the client's
 * queue (ShadowClient).
 */
@Implements(className = "com.jaltatia.clientservices.call.CallService")
public class ShadowCallService
{
    @RealObject
    private CallService mCallService;

    private Client mClient;
    private User mUser;
    private final List<CallImpl> mCalls = new ArrayList<>();

    /** Creates the call service of a new user, as the core does. */
    public static CallService create(Client client, User user)
    {
        CallService callService = ReflectionHelpers.callConstructor(CallService.class);
        ShadowClient.attach(callService, ShadowClient.newHandle());
        ShadowCallService shadow = Shadow.extract(callService);
        shadow.mClient = client;
        shadow.mUser = user;
        return callService;
    }

    Client getClient()
    {
        return mClient;
    }

    /** @return the calls of the service that have not been removed */
    List<CallImpl> getCalls()
    {
        return mCalls;
    }

    ShadowUser getUser()
    {
        return Shadow.extract(mUser);
    }

    @Implementation
    protected Capability nativeGetVoIPCallingCapability()
    {
        ShadowUser user = Shadow.extract(mUser);
        return user.isRegistered() ? new Capability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    @Implementation
    protected Call nativeCreateCall(CallCreationInfo callCreationInfo)
    {
        final CallImpl call = ReflectionHelpers.callConstructor(CallImpl.class, ReflectionHelpers.ClassParameter.from(boolean.class, false));
        ShadowClient.attach(call, ShadowClient.newHandle());
        ShadowCallImpl shadow = Shadow.extract(call);
        shadow.init(this, callCreationInfo);
        mCalls.add(call);
        ShadowClient.post(mClient, () -> ShadowClient.invoke(mCallService, "onCallCreated", call));
        return call;
    }

    /**
     * The far end calls the user of this call service: the core makes an incoming call, alerting,
     * and offers it to the service's listeners.
     *
     * @return the incoming call
     */
    public static Call receiveCall(CallService callService, String remoteAddress, String remoteDisplayName)
    {
        ShadowCallService service = Shadow.extract(callService);
        final CallImpl call = ReflectionHelpers.callConstructor(CallImpl.class, ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ShadowClient.attach(call, ShadowClient.newHandle());
        ShadowCallImpl shadow = Shadow.extract(call);
        shadow.initIncoming(service, remoteAddress, remoteDisplayName);
        service.mCalls.add(call);
        ShadowClient.post(service.mClient, () -> ShadowClient.invoke(callService, "onIncomingCallReceived", call));
        return call;
    }

    /** The call has ended: the core removes it. */
    void removed(final CallImpl call)
    {
        if (mCalls.remove(call)) {
            ShadowClient.post(mClient, () -> ShadowClient.invoke(mCallService, "onCallRemoved", call));
        }
    }

    /** Ends every call of the service, as when its user stops. */
    public void endAll()
    {
        for (CallImpl call : new ArrayList<>(mCalls)) {
            ShadowCallImpl shadow = Shadow.extract(call);
            shadow.endLocally();
        }
    }
}
