package com.jaltatia.clientservices.client;

import com.jaltatia.clientservices.downloadservice.DownloadService;
import com.jaltatia.clientservices.downloadservice.DownloadServiceImpl;
import com.jaltatia.clientservices.user.ShadowUser;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.clientservices.user.UserConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native core's side of Client: the core's client object. It keeps the client's
 * users and download service, and queues every callback of the core: each queued callback asks the
 * client to run its callbacks (Client.onCallbacksPending), and Client's processCallbacks, on the
 * looper the client was given, runs them in order. The other core shadows (user, call service,
 * call, download service) queue their callbacks here through {@link #post}.
 */
@Implements(className = "com.jaltatia.clientservices.client.Client")
public class ShadowClient
{
    /** Handles the core gives its objects (mNativeStorage); never 0. */
    private static final AtomicLong sNextHandle = new AtomicLong(0x1000);

    private static int sLogLevel;

    @RealObject
    private Client mClient;

    private final Queue<Runnable> mPending = new ConcurrentLinkedQueue<>();
    private final List<User> mUsers = new ArrayList<>();
    private DownloadServiceImpl mDownloadService;
    private boolean mShutDown;

    /** @return a new nonzero native handle */
    public static long newHandle()
    {
        return sNextHandle.incrementAndGet();
    }

    /** Sets the core's handle into a Java object's {@code mNativeStorage}. */
    public static void attach(Object javaObject, long handle)
    {
        ReflectionHelpers.setField(javaObject, "mNativeStorage", handle);
    }

    /**
     * Calls a Java callback of the project (a private on... method) the way the core does through
     * JNI: by name, with the given arguments.
     */
    public static void invoke(Object target, String name, Object... args)
    {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        method.invoke(target, args);
                        return;
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no callback " + name + " in " + target.getClass());
    }

    /**
     * Queues a callback of the core for the client's looper.
     */
    public static void post(Client client, Runnable callback)
    {
        ShadowClient core = Shadow.extract(client);
        core.mPending.add(callback);
        invoke(client, "onCallbacksPending");
    }

    /** @return the users this client's core has created and not yet removed */
    public List<User> getUsers()
    {
        return mUsers;
    }

    /** @return the level the core was last asked to log at (Client.LogLevel.intValue()) */
    public static int getLogLevel()
    {
        return sLogLevel;
    }

    @Implementation
    protected void nativeInit(ClientConfiguration clientConfiguration, PlatformServices platformServices, long mediaEngine)
    {
        attach(mClient, newHandle());
    }

    @Implementation
    protected void processCallbacks()
    {
        Runnable callback;
        while ((callback = mPending.poll()) != null) {
            callback.run();
        }
    }

    @Implementation
    protected void nativeCreateUser(final UserConfiguration userConfiguration, final CreateUserCompletionHandler completionHandler)
    {
        if (mShutDown || userConfiguration == null) {
            final UserCreatedException.FailureReason reason = mShutDown
                    ? UserCreatedException.FailureReason.INTERNAL_ERROR : UserCreatedException.FailureReason.INVALID_CONFIGURATION;
            post(mClient, () -> invoke(mClient, "onCreateUserFailed", reason, completionHandler));
            return;
        }
        final User user = ShadowUser.create(mClient, userConfiguration);
        mUsers.add(user);
        post(mClient, () -> invoke(mClient, "onCreateUserSuccessful", user, completionHandler));
    }

    @Implementation
    protected void nativeShutdown(boolean graceful)
    {
        mShutDown = true;
        for (User user : mUsers) {
            ShadowUser shadowUser = Shadow.extract(user);
            shadowUser.remove(graceful);
        }
        mUsers.clear();
        post(mClient, () -> {
            invoke(mClient, "onClientShutdown");
            attach(mClient, 0L);
        });
    }

    @Implementation
    protected DownloadService nativeGetDownloadService()
    {
        if (mDownloadService == null) {
            mDownloadService = new DownloadServiceImpl();
            attach(mDownloadService, newHandle());
            com.jaltatia.clientservices.downloadservice.ShadowDownloadServiceImpl shadow = Shadow.extract(mDownloadService);
            shadow.setClient(mClient);
        }
        return mDownloadService;
    }

    @Implementation
    protected static void nativeSetLogLevel(int logLevel)
    {
        sLogLevel = logLevel;
    }

    @Implementation
    protected static String nativeGetVersion()
    {
        return "stand-in core";
    }
}
