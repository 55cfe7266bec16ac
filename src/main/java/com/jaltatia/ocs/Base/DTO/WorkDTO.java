/*
 * Holds one shared, mutable record of the work a session is requested for: the app fills it
 * through the setters, and whoever builds a session request reads it back through the getters.
 * getInstance() creates the single instance lazily, so every caller sees and changes the same
 * fields. A value set by one caller stays until another caller replaces it.
 */
package com.jaltatia.ocs.Base.DTO;

import com.jaltatia.ocs.Services.Work.Schema.Attributes;
import com.jaltatia.ocs.Services.Work.Schema.Resource;
import com.jaltatia.ocs.Services.Work.Schema.Service;

import java.util.List;

/**
 * The process-wide description of the work that an AMC session is created for.
 */
public class WorkDTO {
    /**
     * Created on the first getInstance() call and never replaced or cleared afterwards.
     */
    private static WorkDTO instance;

    private String context;
    private Attributes attributes;
    private String workRequestId;
    private String locale;
    private String topic;
    private String routingStrategy;
    private List<Service> services;
    private List<Resource> resources;

    /**
     * Private, so getInstance() is the only way to obtain a WorkDTO.
     */
    private WorkDTO() {
    }

    /**
     * Synchronized so that two threads calling it first at the same moment cannot create two
     * instances; the lock covers only this method.
     */
    public static synchronized WorkDTO getInstance() {
        if (instance == null) {
            instance = new WorkDTO();
        }
        return instance;
    }

    /**
     * @return The customer's context, sent as the session's customer id.
     */
    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    public String getWorkRequestId() {
        return workRequestId;
    }

    public void setWorkRequestId(String workRequestId) {
        this.workRequestId = workRequestId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getRoutingStrategy() {
        return routingStrategy;
    }

    public void setRoutingStrategy(String routingStrategy) {
        this.routingStrategy = routingStrategy;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }
}
