/*
 * Collects custom Jackson serializers into one SimpleModule that renders Gantt graph, forest,
 * update and attribute objects as compact JSON for diagnostics. The module is built once in a
 * static holder, and serializersModule returns that same instance on every call, so callers
 * register it on their own ObjectMapper. Most serializers write a single string or number. Node,
 * BasicGraph and incremental update serializers write objects whose nested values go back through
 * the generator, so they reach the other serializers here whenever the mapper has this module
 * registered.
 */
package com.almworks.structure.gantt.graph.diagnostics;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.structure.gantt.attributes.AttributeFlags;
import com.almworks.structure.gantt.attributes.ManualDateTime;
import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.graph.NodeDependency;
import com.almworks.structure.gantt.graph.basic.BasicGraph;
import com.almworks.structure.gantt.graph.basic.Edge;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Serializers {
  private Serializers() {
  }

  private static class ModuleHolder {
    private final SimpleModule myModule = new SimpleModule("gantt-diagnostics-serializers", Version.unknownVersion());

    public SimpleModule getModule() {
      return myModule;
    }

    /**
     * Each serializer is added without an explicit class, so Jackson takes the target type from
     * handledType(); any serializer added here must override it, as all the ones below do.
     */
    public ModuleHolder() {
      myModule.addSerializer(new NodeSerializer());
      myModule.addSerializer(new LongSetSerializer());
      myModule.addSerializer(new LongListSerializer());
      myModule.addSerializer(new ForestSerializer());
      myModule.addSerializer(new BasicGraphSerializer());
      myModule.addSerializer(new GanttIdSerializer());
      myModule.addSerializer(new EdgeSerializer());
      myModule.addSerializer(new FullForestUpdateSerializer());
      myModule.addSerializer(new IncrementalForestUpdateSerializer());
      myModule.addSerializer(new ManualDateTimeSerializer());
      myModule.addSerializer(new DurationSerializer());
      myModule.addSerializer(new AttributeFlagsSerializer());
    }
  }
  /**
   * Created once at class initialization, so every caller shares the same module and serializer
   * instances.
   */
  private static final ModuleHolder myHolder = new ModuleHolder();

  public static SimpleModule serializersModule() {
    return myHolder.getModule();
  }

  /**
   * Jackson sees only the public getters, giving the properties forward and backward; isEmpty and
   * the private fields are not picked up. NON_EMPTY drops an empty map, so a node with only
   * incoming links is written with just a backward entry.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
  static class DependenciesInfo {
    // Map link type to list of rowIds
    private final Map<String, List<Long>> myForwardDependencies = new HashMap<>();
    /**
     * Same layout as the forward map: link type key such as FS to the row ids linked in the
     * backward direction.
     */
    private final Map<String, List<Long>> myBackwardDependencies = new HashMap<>();

    /**
     * Both maps are filled here, once, so the object is a snapshot of the node's links at
     * construction time.
     */
    DependenciesInfo(Node node) {
      fillDependencies(node, Direction.FORWARD);
      fillDependencies(node, Direction.BACKWARD);
    }

    boolean isEmpty() {
      return myForwardDependencies.isEmpty() && myBackwardDependencies.isEmpty();
    }

    public Map<String, List<Long>> getForward() {
      return myForwardDependencies;
    }

    public Map<String, List<Long>> getBackward() {
      return myBackwardDependencies;
    }

    /**
     * Any direction other than BACKWARD fills the forward map. Each of the four link kinds is read
     * through the node getter for that direction; for example, FS links to rows 5 and 7 give
     * forward {"FS":[5,7]}.
     */
    private void fillDependencies(Node node, Direction direction) {
      Map<String, List<Long>> map = direction.equals(Direction.BACKWARD) ? myBackwardDependencies : myForwardDependencies;
      fillNonEmptyDependencies("FS", map, node::getFinishToStart, direction);
      fillNonEmptyDependencies("FF", map, node::getFinishToFinish, direction);
      fillNonEmptyDependencies("SF", map, node::getStartToFinish, direction);
      fillNonEmptyDependencies("SS", map, node::getStartToStart, direction);
    }

    /**
     * Maps each dependency to the row id of its linked node, in the set's iteration order.
     */
    private static List<Long> getLinkedRows(Function<Direction, Set<NodeDependency>> nodeSupplier, Direction direction) {
      return nodeSupplier.apply(direction).stream()
        .map(data -> data.getNode().getRowId())
        .collect(Collectors.toList());
    }

    /**
     * Only non-empty lists are stored, so a missing key means no links of that kind, and a node
     * with no links at all leaves both maps empty for isEmpty.
     */
    private static void fillNonEmptyDependencies(String key, Map<String, List<Long>> map,
                                                     Function<Direction, Set<NodeDependency>> nodeSupplier,
                                                     Direction direction) {
      List<Long> rows = getLinkedRows(nodeSupplier, direction);
      if (!rows.isEmpty())
        map.put(key, rows);
    }
  }

  static class GanttIdSerializer extends JsonSerializer<GanttId> {
    public Class<GanttId> handledType() {
      return GanttId.class;
    }

    @Override
    public void serialize(GanttId value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      // Every double quote in the serialized id becomes a single quote, so the JSON string carries
      // no escaped quotes.
      jgen.writeString(value.serialize().replace('"', '\''));
    }
  }

  static class NodeSerializer extends JsonSerializer<Node> {
    @Override
    public void serialize(Node value, JsonGenerator gen, SerializerProvider provider) throws IOException {
      // Always writes rowId, identity and barType. The group, extra groups and dependencies appear
      // only when present.
      gen.writeStartObject();
      gen.writeNumberField("rowId", value.getRowId());
      gen.writeObjectField("identity", value.getIdentity());

      // The group is written as its row id, not as a nested node, so the parent's whole object is
      // not repeated inside each child.
      if (value.getGroup() != null)
        gen.writeObjectField("group", value.getGroup().getRowId());

      // Extra groups are reduced to row ids as well, and the field is left out when the list is
      // empty.
      List<Long> extraGroups = value.getExtraGroups().stream().map(Node::getRowId).collect(Collectors.toList());
      if (!extraGroups.isEmpty())
        gen.writeObjectField("extraGroups", extraGroups);

      gen.writeObjectField("barType", value.getBarType());

      // Built from the node's links in both directions and omitted when the node has none.
      DependenciesInfo deps = new DependenciesInfo(value);
      if (!deps.isEmpty())
        gen.writeObjectField("dependencies", deps);

      gen.writeEndObject();
    }

    public Class<Node> handledType() {
      return Node.class;
    }
  }

  static class LongSetSerializer extends JsonSerializer<LongSet> {
    public Class<LongSet> handledType() {
      return LongSet.class;
    }

    @Override
    public void serialize(LongSet value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      // The set is copied to an array, then to a list of boxed longs, which Jackson writes as a
      // plain JSON array.
      List<Long> longs = value.toArray().toList();
      jgen.writeObject(longs);
    }
  }

  static class LongListSerializer extends JsonSerializer<LongList> {
    public Class<LongList> handledType() {
      return LongList.class;
    }

    @Override
    public void serialize(LongList value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      List<Long> longs = value.toList();
      jgen.writeObject(longs);
    }
  }

  static class ForestSerializer extends JsonSerializer<Forest> {
    public Class<Forest> handledType() {
      return Forest.class;
    }

    @Override
    public void serialize(Forest value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeStartObject();
      // Rows and depths are written as two separate arrays, each in the order the forest returns
      // it.
      jgen.writeObjectField("rows", value.getRows().toList());
      jgen.writeObjectField("depths", value.getDepths().toList());
      jgen.writeEndObject();
    }
  }

  static class BasicGraphSerializer extends JsonSerializer<BasicGraph> {
    public Class<BasicGraph> handledType() {
      return BasicGraph.class;
    }

    @Override
    public void serialize(BasicGraph value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeStartObject();
      // Nodes go through NodeSerializer. Only forward edges are written, split into non-blocked
      // and blocked lists.
      jgen.writeObjectField("nodes", value.getNodes());
      jgen.writeObjectField("forwardEdges", value.getNonBlockedEdges(Direction.FORWARD));
      jgen.writeObjectField("forwardBlocked", value.getBlockedEdges(Direction.FORWARD));
      jgen.writeEndObject();
    }
  }

  static class EdgeSerializer extends JsonSerializer<Edge> {
    public Class<Edge> handledType() {
      return Edge.class;
    }

    @Override
    public void serialize(Edge value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      // An edge becomes one string, type:source-target:lag. For example, a type named FS from row
      // 3 to row 8 gives "FS:3-8:" followed by the lag time's string form.
      jgen.writeString(
        value.getType().name() +
        ":" + value.getSource().getRowId() +
        "-" + value.getTarget().getRowId() +
        ":" + value.getLagTime());
    }
  }


  static class FullForestUpdateSerializer extends JsonSerializer<VersionedForestUpdate.Full> {
    public Class<VersionedForestUpdate.Full> handledType() {
      return VersionedForestUpdate.Full.class;
    }

    @Override
    public void serialize(VersionedForestUpdate.Full value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeStartObject();
      // Only a marker is written for a full update; none of its contents appear in the output.
      jgen.writeBooleanField("full", true);
      jgen.writeEndObject();
    }
  }


  static class IncrementalForestUpdateSerializer extends JsonSerializer<VersionedForestUpdate.Incremental> {
    public Class<VersionedForestUpdate.Incremental> handledType() {
      return VersionedForestUpdate.Incremental.class;
    }

    @Override
    public void serialize(VersionedForestUpdate.Incremental value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException {
      jgen.writeStartObject();
      // An empty update becomes {"empty":true}; otherwise each change is written wrapped, giving
      // {"updates":[{"type":...,"change":...},...]}.
      if (value.isEmpty()) {
        jgen.writeBooleanField("empty", true);
      } else {
        jgen.writeArrayFieldStart("updates");
        for (ForestChange change : value.getUpdates()) {
          jgen.writeObject(new ForestChangeWrapper(change));
        }
        jgen.writeEndArray();
      }
      jgen.writeEndObject();
    }

    /**
     * Jackson serializes this through its public getters, so each change carries the simple name
     * of its runtime class next to its own serialized form.
     */
    static class ForestChangeWrapper {
      private final ForestChange myChange;

      ForestChangeWrapper(ForestChange change) {
        myChange = change;
      }

      public String getType() {
        return myChange.getClass().getSimpleName();
      }

      public ForestChange getChange() {
        return myChange;
      }
    }
  }

  static class ManualDateTimeSerializer extends JsonSerializer<ManualDateTime> {
    public Class<ManualDateTime> handledType() {
      return ManualDateTime.class;
    }

    @Override
    public void serialize(ManualDateTime value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      // Written as the ISO date-time, a colon, then the type name. The date-time itself contains
      // colons, so a reader must split at the last colon.
      jgen.writeString(value.getDateTime().format(DateTimeFormatter.ISO_DATE_TIME) + ":" + value.getType().name());
    }
  }

  static class DurationSerializer extends JsonSerializer<Duration> {
    public Class<Duration> handledType() {
      return Duration.class;
    }

    @Override
    public void serialize(Duration value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      // Written as whole milliseconds, and toMillis truncates: a duration of 1500 microseconds is
      // written as 1.
      jgen.writeNumber(value.toMillis());
    }
  }

  static class AttributeFlagsSerializer extends JsonSerializer<AttributeFlags> {
    public Class<AttributeFlags> handledType() {
      return AttributeFlags.class;
    }

    @Override
    public void serialize(AttributeFlags flags, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      // All flags are written together as the single number returned by toBitVector.
      jgen.writeNumber(flags.toBitVector());
    }
  }
}
