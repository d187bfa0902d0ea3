/*
 * Produces the extended summary attribute for automation items as HTML. loadValue fetches the item
 * of the subclass's class, asks the subclass for its summary or for a fallback, and wraps the text
 * in a summary span. For an item that inserts a sub-structure, it also records that structure in
 * the context trail, which is why the loader declares a TRAIL dependency. Subclasses can use the
 * static getAutomationSummary helper to render a descriptor's "summary" template. Parameters
 * supplied by a callback are styled and put into the template context ahead of the system keys,
 * and a blank result falls back to the label or the key.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.AutomationDescriptor;
import com.almworks.jira.structure.forest.gfs.SubStructureDriver;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Joiner;
import com.opensymphony.util.TextUtils;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public abstract class AutomationSummaryLoader<T> extends ItemTypeAttributeLoader<String> {
  private static final ConsiderateLogger log = new ConsiderateLogger(LoggerFactory.getLogger(AutomationSummaryLoader.class));
  /**
   * HTML-encodes the value's String.valueOf form and wraps it in a parameter span, so a null value
   * shows as "null".
   */
  static final La<Object, String> STYLE_PARAMETER = new La<Object, String>() {
    @Override
    public String la(Object value) {
      return "<span class=\"automation-parameter\">" + TextUtils.htmlEncode(String.valueOf(value)) + "</span>";
    }
  };
  private final Class<T> myItemClass;
  private final String mySummaryCSS;

  public AutomationSummaryLoader(String itemType, Class<T> itemClass, String summaryCSS) {
    super(InternalAttributeSpecs.EXTENDED_SUMMARY, itemType);
    myItemClass = itemClass;
    mySummaryCSS = summaryCSS;
  }

  @Nullable
  @Override
  public AttributeValue<String> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
    // The item may be missing; then the regular summary is skipped and the unknown-item summary
    // receives a null item.
    T item = context.getItem(myItemClass);
    String summary = null;
    if (item != null) summary = getAutomationSummary(item);
    if (summary == null) {
      summary = getUnknownAutomationSummary(itemId, item);
    }

    // This step runs whether or not a summary was found, so the trail is recorded for fallback
    // summaries as well.
    handleCaseOfSubStructureInserter(item, context);

    // The "?" covers a null from the fallback, and the span carries the CSS classes given to the
    // constructor.
    String summaryHtml = summarySpan(StructureUtil.nnv(summary, "?"), mySummaryCSS);

    return AttributeValue.of(summaryHtml);
  }

  private void handleCaseOfSubStructureInserter(T item, @NotNull ItemAttributeContext context) {
    // Record the inserted structure in the trail
    if (item instanceof SubStructureDriver) {
      SubStructureDriver subStructureDriver = (SubStructureDriver) item;
      context.addTrail(CoreIdentities.structure(subStructureDriver.getStructureId()));
    }
  }

  @NotNull
  protected abstract String getUnknownAutomationSummary(@NotNull ItemIdentity itemId, @Nullable T item);

  @Nullable
  protected abstract String getAutomationSummary(@NotNull T item);

  @Nullable
  @Override
  public Set<AttributeContextDependency> getContextDependencies() {
    // TRAIL is declared because loadValue may add to the context trail.
    return EnumSet.of(AttributeContextDependency.TRAIL);
  }

  @NotNull
  protected static String summarySpan(@Nullable String content, @Nullable String cssClasses) {
    return "<span class=\"" + StructureUtil.nnv(cssClasses, "") + " automation-summary\">" + StructureUtil.nnv(content, "") + "</span>";
  }

  @NotNull
  protected static <V> String getAutomationSummary(@NotNull AutomationDescriptor<?> descriptor, @NotNull Consumer<Map<String, V>> fillParams) {
    Map<String, Object> velocityContext = new HashMap<>();
    I18nHelper i18n = descriptor.getI18nBean();
    // The placeholder uses the invalid styling and stands in for blank strings and empty
    // collections among the parameters.
    String noneSpecified = styleParameter(i18n.getText("s.ext.aut.none-specified"), false);

    // Put parameters to the context and style them

    Map<String, V> rawParameters = new HashMap<>();
    // A failing callback is only logged, and any parameters it added before the failure are still
    // used.
    fillParametersSafe(() -> fillParams.accept(rawParameters), descriptor);
    // Styled copies go into the template context under the parameter names, while the unstyled map
    // goes in under "rawParameters" below.
    styleAndPutParameters(rawParameters, velocityContext, noneSpecified);

    // Now put the system parameters. If there are collisions, warn about it and the
    // system value will win

    put(velocityContext, "i18n", i18n, descriptor);
    put(velocityContext, "rawParameters", rawParameters, descriptor);
    put(velocityContext, "noneSpecified", noneSpecified, descriptor);

    String summary = descriptor.getHtml("summary", velocityContext);
    // The rendered template is trimmed before the blank check, so output made only of whitespace
    // counts as missing.
    summary = Util.trimHtml(summary);

    // A blank summary falls back to the descriptor label, then to its key, and a warning names the
    // value used.
    if (StringUtils.isBlank(summary)) {
      summary = descriptor.getLabel();
      if (StringUtils.isBlank(summary)) {
        summary = descriptor.getKey();
      }
      warnAboutSummary(summary);
    }
    return summary;
  }

  private static void styleAndPutParameters(Map<String, ?> rawParameters, Map<String, Object> velocityContext, String noneSpecified) {
    for (Map.Entry<String, ?> e : rawParameters.entrySet()) {
      Object value = styleValue(e.getValue(), noneSpecified);
      velocityContext.put(e.getKey(), value);
    }
  }


  private static void fillParametersSafe(Runnable fillParams, AutomationDescriptor<?> descriptor) {
    try {
      fillParams.run();
    } catch (Exception | LinkageError e) {
      String label = descriptor.getLabel();
      if (StringUtils.isBlank(label)) {
        label = descriptor.getCompleteKey();
      }
      String source = label + " exception";
      log.warn(source, "Automation '" + label + "' failed to add parameters for summary", e);
    }
  }

  private static void warnAboutSummary(String label) {
    String msg = "Automation '" + label + "' lacks summary. Falling back to using its label";
    log.warn(label, msg);
  }

  private static void put(Map<String, Object> velocityContext, String key, Object value, AutomationDescriptor<?> descriptor) {
    if (velocityContext.containsKey(key)) {
      String label = descriptor.getLabel();
      String source = label + " " + key;
      log.warn(source, "Automation '" + label + "' uses system key " + key + " for summary parameters. System value will overwrite the value provided by the generator");
    }
    velocityContext.put(key, value);
  }

  @SuppressWarnings("unchecked")
  @Nullable
  private static <V> Object styleValue(@Nullable V value, String noneSpecified) {
    // Values that are neither strings nor collections, null among them, go into the context
    // unchanged.
    if (!(value instanceof String) && !(value instanceof Collection)) {
      return value;
    }
    if (value instanceof Collection) {
      Collection<?> collValue = (Collection<?>) value;
      if (!collValue.isEmpty()) {
        // Each element is styled separately and the spans are joined with ", ", so ["a", "b"]
        // becomes two parameter spans separated by a comma.
        return Joiner.on(", ").join(STYLE_PARAMETER.arrayList(collValue));
      }
    } else {
      String strValue = value.toString();
      if (!StringUtils.isBlank(strValue)) {
        return styleParameter(strValue, true);
      }
    }
    // Empty collections and blank strings get the none-specified placeholder.
    return noneSpecified;
  }

  /**
   * Invalid values get an extra "invalid" class; both variants HTML-encode the value.
   */
  private static String styleParameter(@Nullable String value, boolean valid) {
    if (valid) {
      return STYLE_PARAMETER.la(value);
    }
    return "<span class=\"automation-parameter invalid\">" + TextUtils.htmlEncode(value) + "</span>";
  }
}
