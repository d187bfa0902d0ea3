/*
 * Renders every non-progress Gantt attribute for printable export as its HTML value under the
 * column title.
 */
package com.almworks.structure.gantt.attributes.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.RendererFeature;

import org.jetbrains.annotations.NotNull;

import static com.almworks.jira.structure.api.attribute.ValueFormat.HTML;
import static com.almworks.structure.commons.export.FeatureBasedRenderer.renderer;
import static com.almworks.structure.commons.export.RendererFeature.Printable.html;

public class PrintableGanttRendererProvider extends AbstractGanttRendererProvider {
  @Override
  protected ExportRenderer<?, ?> getColumnRenderer(RendererFeature name, ViewSpecification.Column columnSpec, @NotNull AttributeSpec<?> attributeSpec) {
    // Dates and durations take no special formatting here; every field uses the same HTML feature.
    return renderer(
        name,
        html(attributeSpec.as(HTML)));
  }
}
