package com.almworks.structure.confluence.macro.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Factory for Jackson mappers.
 */
public class JacksonUtils {
    private JacksonUtils() {
    }

    /**
     * @return new instance of ObjectMapper that ignores unknown properties
     */
    public static ObjectMapper defaultMapper (){
        // A new mapper on each call, so callers never share its configuration.
        return new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
