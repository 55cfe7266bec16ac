/*
 * Converts objects to and from JSON with one Jackson mapper. Output is pretty-printed and leaves
 * out null properties. The mapper is set to detect fields of any visibility.
 */
package com.jaltatia.ocs.Base.Rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;

public class JsonConvertor {

    /**
     * NON_NULL means a field holding null produces no key at all in toJson output.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private final ObjectWriter objectWriter = objectMapper.writer().withDefaultPrettyPrinter();

    public JsonConvertor() {
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    public String toJson(Object obj) throws JsonProcessingException {
        return objectWriter.writeValueAsString(obj);
    }


    /**
     * A JSON property with no matching field throws here, since Jackson fails on unknown
     * properties by default.
     */
    public <T> T fromJson(String json, Class<T> clazz) throws IOException {
        return objectMapper.readValue(json, clazz);
    }
}
