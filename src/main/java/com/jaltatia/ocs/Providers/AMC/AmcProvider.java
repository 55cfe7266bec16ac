/*
 * createSession turns an interaction type into session data; deleteSession takes the work request
 * id from that data and returns the raw REST answer.
 */
package com.jaltatia.ocs.Providers.AMC;

import com.jaltatia.ocs.Base.Rest.RestResponse;
import com.jaltatia.ocs.Providers.AMC.Responses.SessionResponse;
import com.jaltatia.ocs.Services.Work.Enums.InteractionType;

/**
 * Creates and deletes sessions on the AMC server.
 */
public interface AmcProvider {
    SessionResponse createSession(InteractionType interactionType);

    RestResponse deleteSession(String workRequestId);
}
