/*
 * Reports every GanttFeature key mapped to whether it is currently enabled.
 */
package com.almworks.structure.gantt.rest.data;

import com.almworks.structure.gantt.settings.GanttDarkFeatures;
import com.almworks.structure.gantt.settings.GanttFeature;
import com.almworks.structure.gantt.settings.GanttFeatures;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class RestGanttFeatures {
  public static Map<String, Boolean> create(GanttDarkFeatures darkFeatures) {
    // The dark-features object is cast to GanttFeatures to reach isEnabled. Collectors.toMap
    // throws if two features share a key.
    return Arrays.stream(GanttFeature.values())
      .collect(Collectors.toMap(GanttFeature::getFeatureKey, ((GanttFeatures) darkFeatures)::isEnabled));
  }
}
