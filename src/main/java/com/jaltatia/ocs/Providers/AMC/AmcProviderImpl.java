/*
 * Creates and deletes remote sessions over REST. createSession builds the endpoint URL from the
 * ConfigDTO singleton's Config and a JSON SessionRequest from the WorkDTO singleton's state. It
 * then posts both through the RestClient singleton and parses the body only on HTTP 201.
 * deleteSession sends a DELETE to the same base URL with the work request id appended. Both
 * methods log failures and return null, so callers must null-check the result.
 */
package com.jaltatia.ocs.Providers.AMC;

import com.jaltatia.callprovider.base.logger.Logger;
import com.jaltatia.ocs.Base.DTO.ConfigDTO;
import com.jaltatia.ocs.Base.DTO.WorkDTO;
import com.jaltatia.ocs.Base.Rest.JsonConvertor;
import com.jaltatia.ocs.Base.Rest.RestClient;
import com.jaltatia.ocs.Base.Rest.RestResponse;
import com.jaltatia.ocs.Config.Config;
import com.jaltatia.ocs.Providers.AMC.Pojos.ResourceMap;
import com.jaltatia.ocs.Providers.AMC.Pojos.ServiceMap;
import com.jaltatia.ocs.Providers.AMC.Requests.SessionRequest;
import com.jaltatia.ocs.Providers.AMC.Responses.SessionResponse;
import com.jaltatia.ocs.Services.Work.Enums.InteractionType;
import com.jaltatia.ocs.Services.Work.Schema.Resource;
import com.jaltatia.ocs.Services.Work.Schema.Service;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Observable;

public class AmcProviderImpl extends Observable implements AmcProvider {
    private static final String TAG = AmcProviderImpl.class.getSimpleName();
    private static final String BASE_URL = "/services/JaltatiaMobileCommunications/sessions";
    private Logger mLogger = Logger.getLogger(TAG);

    @Override
    public SessionResponse createSession(InteractionType interactionType) {
        SessionResponse response = null;

        mLogger.finer("entering createSession()");

        try {
            mLogger.fine("tryingToCreateSession");

            // Both helpers read shared singletons at call time. If the config has no REST URL,
            // urlPart is the empty string and the post still goes ahead with it.
            String urlPart = buildUrl();
            String payloadPart = buildPayload(interactionType);

            RestResponse restResponse = RestClient.getInstance().post(urlPart, payloadPart);

            // Only 201 Created counts as success. Any other code, including 200, is logged and
            // leaves response null.
            if (HttpURLConnection.HTTP_CREATED == restResponse.getResponseCode()) {
                response = new JsonConvertor().fromJson(restResponse.getResponse(), SessionResponse.class);
            } else {
                mLogger.warning("Error with AMC create session request, code: " + restResponse.getResponseCode());
            }

        } catch (Exception e) {
            mLogger.severe("Error creating AMC session: " + e.getMessage());
        }

        mLogger.finer("exiting createSession(), response: " + response);

        return response;
    }

    @Override
    public RestResponse deleteSession(String workRequestId) {
        mLogger.finer("entering deleteSession(), wrid: " + workRequestId);

        RestResponse response = null;

        try {
            String urlPart = buildUrl();
            response = RestClient.getInstance().delete(urlPart + "/" + workRequestId);
        } catch (Exception e) {
            mLogger.severe("Error deleting AMC session: " + e.getMessage());
        }

        mLogger.finer("exit deleteSession(), response: " + response);

        return response;
    }

    private String buildPayload(InteractionType interactionType) {
        WorkDTO workDTO = WorkDTO.getInstance();
        SessionRequest sessionRequest = new SessionRequest();

        sessionRequest.setCustomerId(workDTO.getContext());
        // Every interaction type other than AUDIO_ONLY maps to the VIDEO channel.
        if (interactionType == InteractionType.AUDIO_ONLY) {
            sessionRequest.setPrimaryChannel("VOICE");
        } else {
            sessionRequest.setPrimaryChannel("VIDEO");
        }
        sessionRequest.setAttributes(workDTO.getAttributes());
        sessionRequest.setPlatform("ANDROID");

        // Optional fields are copied only when non-null, so otherwise the request keeps whatever
        // the SessionRequest defaults are.
        if (workDTO.getWorkRequestId() != null) {
            sessionRequest.setWorkRequestId(workDTO.getWorkRequestId());
        }

        if (workDTO.getLocale() != null) {
            sessionRequest.setLocale(workDTO.getLocale());
        }

        if (workDTO.getTopic() != null) {
            sessionRequest.setTopic(workDTO.getTopic());
        }

        if (workDTO.getRoutingStrategy() != null) {
            sessionRequest.setRoutingStrategy(workDTO.getRoutingStrategy());
        }

        if (workDTO.getServices() != null) {
            List<Service> services = workDTO.getServices();
            ServiceMap serviceMap = new ServiceMap();

            // The list becomes a map keyed by 1-based position strings, so a two-service list
            // yields keys "1" and "2". An empty list gives an empty map, which is still set.
            for (int i = 0; i < services.size(); i++) {
                serviceMap.add(Integer.toString(i + 1), services.get(i));
            }

            sessionRequest.setServices(serviceMap);
        }

        if (workDTO.getResources() != null) {
            List<Resource> resources = workDTO.getResources();
            ResourceMap resourceMap = new ResourceMap();

            for (int i = 0; i < resources.size(); i++) {
                resourceMap.add(Integer.toString(i + 1), resources.get(i));
            }

            sessionRequest.setResources(resourceMap);
        }

        JsonConvertor jsonConvertor = new JsonConvertor();
        // If serialization fails, the empty string is returned and createSession posts it as the
        // body.
        String payload = "";

        try {
            payload = jsonConvertor.toJson(sessionRequest);
        } catch (JsonProcessingException e) {
            mLogger.severe("Error building payload: " + e.getMessage());
        }

        return payload;
    }

    private String buildUrl() {
        Config config = ConfigDTO.getInstance().getConfig();

        String urlPart = "";

        if (config.getRestUrl() != null) {

            String protocol;
            if (config.isSecure()) {
                protocol = "https://";
            } else {
                protocol = "http://";
            }

            if (config.getUrlPath() != null && !config.getUrlPath().isEmpty()) {
                urlPart = protocol + config.getRestUrl() + ":" + config.getPort() + "/" + config.getUrlPath();
            } else {
                urlPart = protocol + config.getRestUrl() + ":" + config.getPort() + BASE_URL;
            }
        } else {
            mLogger.severe("Invalid configuration object provided");
            mLogger.severe(config.toString());
        }

        return urlPart;
    }
}
