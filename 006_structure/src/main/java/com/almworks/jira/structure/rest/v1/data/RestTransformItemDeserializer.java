/*
 * Reads a transform item as a JSON tree and picks its concrete class from the key field. The value
 * "group" (RestTransformGroup.KEY) gives RestTransformGroup, and any other key gives
 * RestTransform.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.util.JsonUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * One deserializer for all specific RestTransformItem classes, chosen by the "key" field
 */
public class RestTransformItemDeserializer extends JsonDeserializer<RestTransformItem> {
  @Override
  public RestTransformItem deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
    JsonNode root = jsonParser.getCodec().readTree(jsonParser);
    if (root.has("key")) {
      boolean isGroup = RestTransformGroup.KEY.equals(root.get("key").asText());
      Class<? extends RestTransformItem> theClass = isGroup ? RestTransformGroup.class : RestTransform.class;
      // The tree that was already read is bound to the chosen class with the default mapper.
      return JsonUtil.defaultMapper().treeToValue(root, theClass);
    } else {
      // An item with no key is returned as null instead of failing.
      return null;
    }
  }
}
