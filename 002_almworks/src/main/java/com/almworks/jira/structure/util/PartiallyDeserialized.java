/*
 * Lets a DTO keep JSON properties it has no field for and write them back out, so reading and then
 * rewriting an object does not lose data it does not model. deserialize installs PDProblemHandler,
 * which stores each unknown property as a JSON tree in myUnknownFields of the bean being filled.
 * serialize finds every PartiallyDeserialized class reachable through public fields and maps each
 * to PDSerializer. PDSerializer writes the public fields and then the stored unknown ones. Both
 * paths rely on shouldSkipField to agree on which fields count.
 */
package com.almworks.jira.structure.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.DeserializationProblemHandler;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Base class for the DTO, supports partial deserialization: unknown JSON fields are kept on deserialization
 * and written back on serialization.
 */
public class PartiallyDeserialized {
  @JsonIgnore
  protected final Map<String, JsonNode> myUnknownFields = new LinkedHashMap<String, JsonNode>();

  public static <T extends PartiallyDeserialized> T deserialize(String json, Class<T> c) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    // With this flag off, the handler returning false leaves the property skipped instead of
    // failing the read.
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.getDeserializationConfig().addHandler(new PDProblemHandler());
    return mapper.readValue(json, c);
  }

  public String serialize() throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    SimpleModule module = new SimpleModule(getClass().getSimpleName() + "Serializer", Version.unknownVersion());
    // Registering the serializer for nested DTO classes too makes their unknown fields survive,
    // not just the root's.
    collectClasses(getClass()).forEach(c -> module.addSerializer(c, PDSerializer.instance()));
    mapper.registerModule(module);
    return mapper.writeValueAsString(this);
  }

  /**
   * Only public, non-final, non-static, non-synthetic fields take part. myUnknownFields is
   * protected and final, so it is never written as a regular field.
   */
  private static boolean shouldSkipField(Field field) {
    int m = field.getModifiers();
    return !Modifier.isPublic(m) || Modifier.isFinal(m) || Modifier.isStatic(m) || field.isSynthetic();
  }

  /**
   * Walks the graph of declared field types with an explicit stack. The visited set stops the walk
   * on cycles, such as a DTO with a field of its own type.
   */
  private static Set<Class<? extends PartiallyDeserialized>> collectClasses(Class<? extends PartiallyDeserialized> c) {
    Set<Class<? extends PartiallyDeserialized>> classes = new HashSet<Class<? extends PartiallyDeserialized>>();
    Deque<Class<? extends PartiallyDeserialized>> stack = new ArrayDeque<Class<? extends PartiallyDeserialized>>();
    stack.push(c);
    do {
      if (classes.add(c)) {
        for (Field field : c.getFields()) {
          if (!shouldSkipField(field)) {
            Class<?> fieldType = field.getType();
            if (PartiallyDeserialized.class.isAssignableFrom(fieldType)) {
              @SuppressWarnings("unchecked") Class<? extends PartiallyDeserialized> castType =
                  (Class<? extends PartiallyDeserialized>) fieldType;
              stack.push(castType);
            }
          }
        }
      }
      // The starting class was pushed before the loop, so it comes off the stack once more here
      // and is then skipped by the set check.
      c = stack.poll();
    } while (c != null);
    return classes;
  }

  private static class PDProblemHandler extends DeserializationProblemHandler {
    @Override
    public boolean handleUnknownProperty(DeserializationContext ctxt, JsonDeserializer<?> deserializer,
      Object beanOrClass, String propertyName) throws IOException
    {
      if (beanOrClass instanceof PartiallyDeserialized) {
        PartiallyDeserialized pd = (PartiallyDeserialized) beanOrClass;
        // Reading the value as a tree consumes it, so the parser moves past this property. A
        // repeated property name replaces the earlier stored value.
        pd.myUnknownFields.put(propertyName, ctxt.getParser().readValueAsTree());
      }
      return false;
    }
  }

  /**
   * Holds no state, so one shared instance serves every registered class.
   */
  private static class PDSerializer<T extends PartiallyDeserialized> extends JsonSerializer<T> {
    private static final PDSerializer<?> INSTANCE = new PDSerializer();

    @SuppressWarnings(value = "unchecked")
    private static <T extends PartiallyDeserialized> PDSerializer<T> instance() {
      return (PDSerializer<T>) INSTANCE;
    }

    @Override
    public void serialize(T value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeStartObject();
      // getFields includes public fields inherited from superclasses.
      for (Field field : value.getClass().getFields()) {
        if (!shouldSkipField(field)) {
          try {
            Object fieldValue = field.get(value);
            // Null fields are left out, matching the NON_NULL inclusion set in serialize.
            if (fieldValue != null) {
              jgen.writeObjectField(field.getName(), fieldValue);
            }
          } catch (IllegalAccessException e) {
            throw new IOException(e);
          }
        }
      }
      // Unknown properties are appended after the known fields, with their original JSON trees
      // written unchanged.
      for (Map.Entry<String, JsonNode> node : value.myUnknownFields.entrySet()) {
        jgen.writeFieldName(node.getKey());
        jgen.writeTree(node.getValue());
      }
      jgen.writeEndObject();
    }
  }
}
