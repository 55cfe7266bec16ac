/*
 * Has setters but no getters, so anything that serializes it must read the private fields
 * directly. A field that is never set stays null.
 */
package com.jaltatia.ocs.Providers.AMC.Requests;

import com.jaltatia.ocs.Providers.AMC.Pojos.ResourceMap;
import com.jaltatia.ocs.Providers.AMC.Pojos.ServiceMap;
import com.jaltatia.ocs.Services.Work.Schema.Attributes;

/**
 * The JSON body of an AMC create-session request; JsonConvertor writes its fields.
 */
public class SessionRequest {
    /**
     * Per WorkDTO.getContext, the customer's context is what goes here.
     */
    private String customerId;
    private String primaryChannel;
    private Attributes attributes;
    /**
     * A free string rather than the PlatformType enum, so it holds whatever text the caller sets.
     */
    private String platform;
    private String workRequestId;
    private String locale;
    private String topic;
    private String routingStrategy;
    /**
     * Uses ServiceMap instead of a list of Service, so the services are written as keyed
     * properties of one object rather than as an array.
     */
    private ServiceMap services;
    private ResourceMap resources;

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setPrimaryChannel(String primaryChannel) {
        this.primaryChannel = primaryChannel;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setWorkRequestId(String workRequestId) {
        this.workRequestId = workRequestId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setRoutingStrategy(String routingStrategy) {
        this.routingStrategy = routingStrategy;
    }

    public void setServices(ServiceMap services) {
        this.services = services;
    }

    public void setResources(ResourceMap resources) {
        this.resources = resources;
    }
}
