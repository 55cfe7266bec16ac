/*
 * Jackson writes each entry as a top-level property through the any-getter and refills the map
 * through the any-setter, while @JsonIgnore stops the field itself from appearing as a nested
 * "services" property. The HashMap leaves property order unspecified, and a repeated key keeps its
 * last Service.
 */
package com.jaltatia.ocs.Providers.AMC.Pojos;

import com.jaltatia.ocs.Services.Work.Schema.Service;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

/**
 * The services of a session request, written as top-level JSON properties from key to Service.
 */
public class ServiceMap {
    @JsonIgnore
    private final Map<String, Service> services = new HashMap<>();

    @JsonAnyGetter
    public Map<String, Service> getMap() {
        return services;
    }

    @JsonAnySetter
    public void add(String key, Service service) {
        services.put(key, service);
    }
}
