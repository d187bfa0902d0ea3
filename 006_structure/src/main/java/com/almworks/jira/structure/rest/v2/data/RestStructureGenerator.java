/*
 * Converts a generator extension module descriptor into a JAXB object for REST clients. It
 * classifies the generator by kind and records its label, group, whether it is marked not
 * configurable, and its presets as JSON. Modules that cannot be obtained or are unavailable yield
 * null. A dark-feature flag can make every preset carry "disableActions" = true in its parameters.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.generator.ConfigurableGenerator;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.NotConfigurable;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.lifecycle.ExtensionUtils;
import org.codehaus.jackson.map.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestStructureGenerator implements Comparable<RestStructureGenerator> {
  /**
   * Values of the type field sent to clients, one per generator kind recognized below.
   */
  public static final String GENERATOR_TYPE_INSERTER = "inserter";
  public static final String GENERATOR_TYPE_GROUPER = "grouper";
  public static final String GENERATOR_TYPE_EXTENDER = "extender";
  public static final String GENERATOR_TYPE_SORTER = "sorter";
  public static final String GENERATOR_TYPE_FILTER = "filter";

  @XmlElement
  public String module;
  @XmlElement
  public String label;
  @XmlElement
  public String type;
  @XmlElement
  public List<RestPreset> presets;
  @XmlElement
  public boolean notConfigurable;
  @XmlElement
  public Integer group;

  /**
   * Returns null for a missing or unavailable module and throws IllegalArgumentException for a
   * generator of none of the five kinds.
   */
  public static RestStructureGenerator fromDescriptor(GeneratorDescriptor descriptor) {
    StructureGenerator generator = ExtensionUtils.getDescriptorBridgeModuleSafe(StructureGenerator.class, descriptor);
    if (generator == null || !generator.isAvailable()) {
      return null;
    }
    final String type;
    // Kinds are tested in a fixed order and the first match wins, so a generator implementing both
    // Inserter and Sorter is reported as "inserter".
    if (generator instanceof StructureGenerator.Inserter)
      type = GENERATOR_TYPE_INSERTER;
    else if (generator instanceof StructureGenerator.Grouper)
      type = GENERATOR_TYPE_GROUPER;
    else if (generator instanceof StructureGenerator.Extender)
      type = GENERATOR_TYPE_EXTENDER;
    else if (generator instanceof StructureGenerator.Sorter)
      type = GENERATOR_TYPE_SORTER;
    else if (generator instanceof StructureGenerator.Filter)
      type = GENERATOR_TYPE_FILTER;
    else
      throw new IllegalArgumentException("unknown generator class " + generator.getClass());
    RestStructureGenerator rsg = new RestStructureGenerator();
    rsg.module = descriptor.getCompleteKey();
    rsg.label = StructureUtil.nn(descriptor.getLabel());
    rsg.type = type;
    // Read from the runtime class's annotation, independently of the ConfigurableGenerator check
    // below.
    rsg.notConfigurable = generator.getClass().isAnnotationPresent(NotConfigurable.class);
    rsg.group = descriptor.getGroup();
    if (generator instanceof ConfigurableGenerator) {
      List<GeneratorPreset> presets = ((ConfigurableGenerator) generator).getPresets();
      // presets stays null, not empty, when the generator is not configurable or returns null
      // presets.
      if (presets != null) {
        // Read once per descriptor and applied to every preset of this generator.
        boolean areUpdatesDisabled = DarkFeatures.getBoolean("structure.generator.defaults.disableUpdates");
        rsg.presets = new ArrayList<>(presets.size());
        for (GeneratorPreset preset : presets) {
          preset = areUpdatesDisabled ? withDisabledUpdates(preset) : preset;
          rsg.presets.add(RestPreset.fromGeneratorPreset(preset));
        }
      }
    }
    return rsg;
  }

  /**
   * Builds a new preset with the same label and description and copied parameters plus
   * "disableActions" = true; the given preset is left unchanged.
   */
  private static GeneratorPreset withDisabledUpdates(GeneratorPreset preset) {
    Map<String, Object> params = ImmutableMap.<String, Object>builder()
      .putAll(preset.getParameters())
      .put("disableActions", true)
      .build();
    return new GeneratorPreset(preset.getLabel(), preset.getDescription(), params);
  }

  @Override
  public int compareTo(RestStructureGenerator o) {
    return label.compareTo(o.label);
  }

  /**
   * Preset as sent to clients; parameters are serialized to a JSON string, the label is passed
   * through nn, and the description may be null.
   */
  private static class RestPreset implements Comparable<RestPreset> {
    /**
     * One mapper shared by every preset conversion.
     */
    private static final ObjectMapper MAPPER = StructureUtil.defaultMapper();

    @XmlElement
    public String label;
    @XmlElement
    public String params;
    @XmlElement
    public String description;

    public static RestPreset fromGeneratorPreset(GeneratorPreset preset) {
      RestPreset result = new RestPreset();
      result.label = StructureUtil.nn(preset.getLabel());
      result.description = preset.getDescription();
      result.params = StructureUtil.toJson(preset.getParameters(), MAPPER);
      return result;
    }

    @Override
    public int compareTo(RestPreset o) {
      return label.compareTo(o.label);
    }
  }
}
