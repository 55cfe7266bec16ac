/*
 * Holds Resource objects under string keys so that Jackson writes each entry as a top-level
 * property of this object instead of nesting them under a field name. On reading, every unmatched
 * property is routed through add.
 */
package com.jaltatia.ocs.Providers.AMC.Pojos;

import com.jaltatia.ocs.Services.Work.Schema.Resource;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResourceMap implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonIgnore
    private Map<String, Resource> resourceMap = new HashMap<>();

    @JsonAnyGetter
    public Map<String, Resource> getMap() {
        return resourceMap;
    }

    @JsonIgnore
    public void setMap(Map<String, Resource> resourceMap) {
        this.resourceMap = resourceMap;
    }

    @JsonAnySetter
    public void add(String key, Resource resource) {
        resourceMap.put(key, resource);
    }

    @Override
    public String toString() {
        return "ResourceMap [resources=" + resourceMap + "]";
    }
}
