/*
 * Base loader whose value depends on whether a row is a group bar or a task bar in a Gantt chart.
 * It looks up the row's bar type in the Gantt's assembly and sends group rows to loadGroupValue
 * and task rows to loadTaskValue. Rows with no bar type get an undefined value. The assembly is
 * fetched once and stored in the attribute context, so later rows in the same context reuse it. A
 * failure to fetch the assembly becomes a StructureRuntimeException.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AbstractForestIndependentAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.assembly.GanttAssembly;
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider;
import com.almworks.structure.gantt.exception.GanttException;

import org.jetbrains.annotations.NotNull;

public abstract class GanttGroupAwareLoader<T> extends AbstractForestIndependentAttributeLoader<T> {

  /**
   * Key under which the fetched assembly is stored in the context.
   */
  private static final String ASSEMBLY_KEY = "gantt-assembly";
  private final GanttAssemblyProvider myGanttAssemblyProvider;
  private final long myGanttId;

  protected GanttGroupAwareLoader(GanttAssemblyProvider ganttAssemblyProvider, long ganttId, AttributeSpec<T> spec) {
    super(spec);
    myGanttAssemblyProvider = ganttAssemblyProvider;
    myGanttId = ganttId;
  }

  /**
   * Both hooks receive only the context, not the row, and must not return null.
   */
  @NotNull
  protected abstract AttributeValue<T> loadGroupValue(AttributeLoader.Context context);

  @NotNull
  protected abstract AttributeValue<T> loadTaskValue(AttributeLoader.Context context);

  @Override
  public AttributeValue<T> loadValue(StructureRow row, Context context) {
    final GanttAssembly ganttAssembly = getAssembly(context);
    final BarType type = ganttAssembly.getType(row.getRowId());
    // A row without a bar type in the assembly gets an undefined value and neither hook is called.
    if (type == null)
      return AttributeValue.undefined();

    switch (type) {
      case GROUP:
        return loadGroupValue(context);
      case TASK:
        return loadTaskValue(context);

      default:
        return AttributeValue.undefined();
    }
  }

  @NotNull
  private GanttAssembly getAssembly(@NotNull AttributeContext context) {
    try {
      // The first call with a given context finds no stored object and asks the provider for the
      // assembly; calls after that with the same context return the stored one.
      GanttAssembly assembly = (GanttAssembly) context.getObject(ASSEMBLY_KEY);
      if (assembly == null) {
        assembly = myGanttAssemblyProvider.get(myGanttId);
        context.putObject(ASSEMBLY_KEY, assembly);
      }
      return assembly;
    } catch (GanttException | RuntimeException e) {
      // Both GanttException and runtime exceptions are wrapped in one StructureRuntimeException
      // type, which the decorators in GanttAwareLoaderFactory catch and turn into an undefined
      // value.
      throw new StructureRuntimeException("Failed to load assembly for Gantt : " + myGanttId + " Reason: " + e);
    }
  }
}
