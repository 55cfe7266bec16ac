/*
 * NON_NULL means a Resource whose attributes are null is written as an empty JSON object;
 * otherwise the attributes are written under the "attributes" key.
 */
package com.jaltatia.ocs.Services.Work.Schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A resource a session asks for, described by its attributes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Resource {

    @JsonProperty("attributes")
    private Attributes attributes;

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "Resource [attributes=" + attributes + "]";
    }
}
