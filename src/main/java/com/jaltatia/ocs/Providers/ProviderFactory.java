/*
 * Hands out lazily created, process-wide providers kept in static fields. The session provider is
 * built on first request with no arguments. The call provider is built only when ConfigDTO holds a
 * web gateway configuration, using its address, port, security flag and path together with the
 * application, call type and optional audio helper. Later calls return the cached instance until
 * the matching remove method clears it.
 */
package com.jaltatia.ocs.Providers;

import android.app.Application;

import com.jaltatia.callprovider.base.logger.Logger;
import com.jaltatia.callprovider.calls.CallProvider;
import com.jaltatia.callprovider.cp.CpProvider;
import com.jaltatia.callprovider.cp.handlers.CPAudioDeviceSwitchHelper;
import com.jaltatia.ocs.Base.DTO.ConfigDTO;
import com.jaltatia.ocs.Config.WebGatewayConfiguration;
import com.jaltatia.ocs.Providers.AMC.AmcProvider;
import com.jaltatia.ocs.Providers.AMC.AmcProviderImpl;
import com.jaltatia.ocs.Services.Work.Enums.InteractionType;
import com.jaltatia.ocs.Services.Work.Interactions.AudioDeviceSwitchHelper;
import com.jaltatia.ocs.Services.Work.Interactions.CustomAudioDeviceSwitchHelper;

public class ProviderFactory {
    private static final String TAG = ProviderFactory.class.getSimpleName();
    private static final Logger mLogger = Logger.getLogger(TAG);

    private static AmcProvider amcProvider;
    private static CpProvider cpProvider;

    public static AmcProvider getAmcProvider() {
        if (amcProvider == null) {
            amcProvider = new AmcProviderImpl();
        }

        return amcProvider;
    }

    public static CallProvider getCallProvider(final InteractionType interactionType) {
        return getCallProvider(interactionType, null);
    }

    /**
     * A null helper leaves the call-provider helper null; a non-null one is wrapped so the call
     * provider can use it.
     */
    public static CallProvider getCallProvider(final InteractionType interactionType, final AudioDeviceSwitchHelper audioSwitchHelper) {
        CallProvider callProvider = null;

        Application application = ConfigDTO.getInstance().getApplication();
        WebGatewayConfiguration wgConfig = ConfigDTO.getInstance().getWebGatewayConfiguration();

        CPAudioDeviceSwitchHelper audioSwitchCPHelper = null;

        if (audioSwitchHelper != null) {
            audioSwitchCPHelper = new CustomAudioDeviceSwitchHelper(audioSwitchHelper);
        }

        if (wgConfig != null) {
            // The interaction type and audio helper take effect only on first creation. Later
            // calls ignore them and reuse the cached provider until removeCallProvider runs.
            if (cpProvider == null) {
                cpProvider = new CpProvider(application, interactionType.toCallType(), audioSwitchCPHelper, wgConfig.getWebGatewayAddress(), wgConfig.getPort(), wgConfig.isSecure(), wgConfig.getWebGatewayUrlPath());
            }
            callProvider = cpProvider;

            mLogger.info("Allocated media provider: " + callProvider.getClass().getSimpleName());
        } else {
            // Without gateway configuration the result is null, even if a provider was cached
            // earlier.
            mLogger.severe("Unable to acquire call provider");
        }

        return callProvider;
    }

    /**
     * Clearing the field makes the next getCallProvider build a new instance from the arguments it
     * is given.
     */
    public static void removeCallProvider() {
        if (ProviderFactory.cpProvider != null) {
            ProviderFactory.cpProvider = null;
        }
    }

    /**
     * The next getAmcProvider call then creates a fresh AmcProviderImpl.
     */
    public static void removeAmcProvider() {
        if (ProviderFactory.amcProvider != null) {
            ProviderFactory.amcProvider = null;
        }
    }
}
