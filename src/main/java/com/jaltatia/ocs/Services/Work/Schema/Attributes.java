/*
 * The LinkedHashMap keeps names in insertion order, so JSON properties come out in the order they
 * were added, and adding an existing name replaces its list. When JSON is read, the any-setter
 * puts each unknown property back into the map, and @JsonIgnore hides the field itself.
 */
package com.jaltatia.ocs.Services.Work.Schema;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routing attributes: each name with its values, written as top-level JSON properties.
 */
public class Attributes {
    @JsonIgnore
    private final Map<String, List<String>> attributes = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    @JsonAnySetter
    public void add(String name, List<String> values) {
        attributes.put(name, values);
    }

    @Override
    public String toString() {
        return "Attributes " + attributes;
    }
}
