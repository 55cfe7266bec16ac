package com.jaltatia.clientservices.user;

import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.ShadowCallService;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ShadowClient;
import com.jaltatia.clientservices.provider.http.HTTPUserConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native core's side of User: the core's user with its call service. Starting
 * the user registers it: registration succeeds when its configuration enables a provider (the
 * gateway user of HTTPUserConfiguration) and fails with NO_PROVIDER_ENABLED otherwise. Stopping
 * ends its calls and unregisters it. Callbacks go through the client's queue (ShadowClient).
 */
@Implements(className = "com.jaltatia.clientservices.user.User")
public class ShadowUser
{
    @RealObject
    private User mUser;

    private Client mClient;
    private UserConfiguration mConfiguration;
    private CallService mCallService;
    private boolean mRegistered;

    /**
     * Creates a user the way the core does for Client.createUser: the Java object, its handle and
     * its call service.
     */
    public static User create(Client client, UserConfiguration configuration)
    {
        User user = ReflectionHelpers.callConstructor(User.class);
        ShadowClient.attach(user, ShadowClient.newHandle());
        ShadowUser shadow = Shadow.extract(user);
        shadow.mClient = client;
        shadow.mConfiguration = configuration;
        shadow.mCallService = ShadowCallService.create(client, user);
        return user;
    }

    /** @return the client this user belongs to */
    public Client getClient()
    {
        return mClient;
    }

    /** @return the configuration the user was created with */
    public UserConfiguration getConfiguration()
    {
        return mConfiguration;
    }

    /** @return true while the user is registered */
    public boolean isRegistered()
    {
        return mRegistered;
    }

    @Implementation
    protected CallService nativeGetCallService()
    {
        return mCallService;
    }

    @Implementation
    protected void nativeStart()
    {
        ShadowClient.post(mClient, () -> ShadowClient.invoke(mUser, "onUserRegistrationInProgress"));
        HTTPUserConfiguration http = mConfiguration.getHTTPUserConfiguration();
        if (http != null && http.isEnabled()) {
            ShadowClient.post(mClient, () -> {
                mRegistered = true;
                ShadowClient.invoke(mUser, "onUserRegistrationSuccessful");
                ShadowClient.invoke(mCallService, "onCallServiceCapabilityChanged");
            });
        } else {
            ShadowClient.post(mClient, () -> ShadowClient.invoke(mUser, "onUserRegistrationFailed", RegistrationError.NO_PROVIDER_ENABLED));
        }
    }

    @Implementation
    protected void nativeStop()
    {
        remove(true);
    }

    /**
     * Ends the user's calls and, if it was registered and unregistering is wanted, unregisters it.
     */
    public void remove(boolean unregister)
    {
        ShadowCallService callService = Shadow.extract(mCallService);
        callService.endAll();
        ShadowClient.post(mClient, () -> {
            boolean wasRegistered = mRegistered;
            mRegistered = false;
            if (wasRegistered && unregister) {
                ShadowClient.invoke(mUser, "onUserUnregistrationComplete");
            }
        });
    }
}
