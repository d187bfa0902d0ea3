/*
 * Builds the HTML summary shown for generator rows under the extended-summary-HTML attribute.
 * getItemValue resolves the row's GeneratorDriver; if it has one, getSummary asks the driver for
 * its parameters, wraps string and collection values in styled spans, adds three system entries,
 * and renders the descriptor's "summary" template with that context. Blank output falls back to
 * the descriptor label, then its key, with a logged warning. Rows without a driver get a localized
 * "unknown" message naming the module key instead. Every result is wrapped in a generator-summary
 * span.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api2g.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.attribute.loader.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api2g.generator.GeneratorDescriptor;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.generator.GeneratorDriver;
import com.almworks.jira.structure.util.ConsiderateLogger;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Joiner;
import com.opensymphony.util.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

class GeneratorSummaryLoader extends ItemTypeAttributeLoader<String> {
  private static final ConsiderateLogger log = new ConsiderateLogger(LoggerFactory.getLogger(GeneratorSummaryLoader.class));

  private final GeneratorManager myGeneratorManager;

  /**
   * Wraps any value in a generator-parameter span, HTML-encoding String.valueOf(value) first, so a
   * null value is encoded as the text "null".
   */
  private static final La<Object, String> STYLE_PARAMETER = new La<Object, String>() {
    @Override
    public String la(Object value) {
      return "<span class=\"generator-parameter\">" + TextUtils.htmlEncode(String.valueOf(value)) + "</span>";
    }
  };

  public GeneratorSummaryLoader(GeneratorManager generatorManager) {
    // Limits this loader to items whose type key is the generator type string, producing values
    // for the extended summary HTML attribute.
    super(CoreAttributeSpecs.EXTENDED_SUMMARY_HTML, new String[]{"com.almworks.jira.structure:type-generator"});
    myGeneratorManager = generatorManager;
  }

  @Override
  protected AttributeValue<String> getItemValue(@NotNull StructureRow row, @NotNull AttributeLoader.Context context) {
    GeneratorDriver driver = row.getItem(GeneratorDriver.class);
    // getSummary returns null when the driver has no descriptor; nnv is given "?" as the fallback
    // for that case.
    String summary = driver == null ? getUnknownDriverSummary(row) : getSummary(driver);
    String summaryHtml = "<span class=\"generator-summary\">" + StructureUtil.nnv(summary, "?") + "</span>";
    return AttributeValue.of(summaryHtml);
  }

  @NotNull
  private String getUnknownDriverSummary(StructureRow row) {
    // The row's item id is used as the generator id when asking the manager for its module key.
    long generatorId = row.getItemId().getLongId();
    String moduleKey = myGeneratorManager.getModuleKey(generatorId);
    String generatorDescription = STYLE_PARAMETER.apply(StructureUtil.nnv(moduleKey, "?"));
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.summary.unknown", generatorDescription);
  }

  @Nullable
  public static String getSummary(GeneratorDriver<?> driver) {
    String summary = null;
    GeneratorDescriptor<?> descriptor = driver.getDescriptor();
    if (descriptor != null) {
      Map<String, Object> velocityContext = new HashMap<String, Object>();
      I18nHelper i18n = descriptor.getI18nBean();
      String noneSpecified = getNoneSpecified(i18n);
      Map<String,Object> rawParameters = getParameters(driver, descriptor);
      // Generator parameters go in before the system entries, so on a name clash put logs a
      // warning and the system value replaces the generator's.
      styleAndPutParameters(rawParameters, velocityContext, noneSpecified);
      put(velocityContext, "i18n", i18n, descriptor);
      put(velocityContext, "rawParameters", rawParameters, descriptor);
      put(velocityContext, "noneSpecified", noneSpecified, descriptor);
      summary = descriptor.getHtml("summary", velocityContext);
      // Only a summary that is still blank after trimming triggers the label, then key, fallback.
      summary = Util.trimHtml(summary);
      if (StringUtils.isBlank(summary)) {
        summary = descriptor.getLabel();
        if (StringUtils.isBlank(summary)) {
          summary = descriptor.getKey();
        }
        warnAboutSummary(summary);
      }
    }
    return summary;
  }

  private static Map<String, Object> getParameters(GeneratorDriver driver, GeneratorDescriptor<?> descriptor) {
    Map<String, Object> parameters = new HashMap<String, Object>();
    try {
      // Catching both Exception and LinkageError keeps one failing generator from breaking the
      // summary; whatever entries were added before the failure are still returned.
      driver.putSummaryParameters(parameters);
    } catch (Exception | LinkageError e) {
      String label = descriptor.getLabel();
      if (StringUtils.isBlank(label))
        label = descriptor.getCompleteKey();
      String source = label + " exception";
      log.warn(source, "Generator '" + label + "' failed to add parameters for summary", e);
    }
    return parameters;
  }

  private static void styleAndPutParameters(Map<String, Object> rawParameters,
    Map<String, Object> velocityContext, String noneSpecified)
  {
    for (Map.Entry<String,Object> e : rawParameters.entrySet()) {
      Object value = e.getValue();
      // Only strings and collections are styled; other values, such as numbers, reach the template
      // unchanged.
      if (value instanceof String || value instanceof Collection)
        value = styleValue(value, noneSpecified);
      velocityContext.put(e.getKey(), value);
    }
  }

  private static void warnAboutSummary(String label) {
    String msg = "Generator '" + label + "' lacks summary. Falling back to using its label";
    log.warn(label, msg);
  }

  private static void put(Map<String, Object> velocityContext, String key, Object value, GeneratorDescriptor<?> descriptor)
  {
    if (velocityContext.containsKey(key)) {
      String label = descriptor.getLabel();
      String source = label + " " + key;
      log.warn(source, "Generator '" + label + "' uses system key " + key + " for summary parameters. " +
        "System value will overwrite the value provided by the generator");
    }
    velocityContext.put(key, value);
  }

  private static String styleValue(Object value, String noneSpecified) {
    // An empty collection, a null, or a blank string all fall through to the none-specified text,
    // e.g. "  " yields noneSpecified rather than an empty span.
    if (value instanceof Collection) {
      Collection<?> collValue = (Collection<?>) value;
      if (!collValue.isEmpty())
        return Joiner.on(", ").join(STYLE_PARAMETER.arrayList(collValue));
    } else if (value != null) {
      String strValue = value.toString();
      if (!StringUtils.isBlank(strValue))
        return styleParameter(strValue, true);
    }
    return noneSpecified;
  }

  public static String styleParameter(@Nullable String value, boolean valid) {
    if (valid)
      return STYLE_PARAMETER.la(value);
    // Invalid values get an extra "invalid" class so they are styled apart from valid parameters.
    return "<span class=\"generator-parameter invalid\">" + TextUtils.htmlEncode(value) + "</span>";
  }

  public static String getNoneSpecified(I18nHelper i18n) {
    String noneSpecifiedText = i18n.getText("s.ext.gen.none-specified");
    // The placeholder is styled as an invalid parameter, so missing values stand out from real
    // ones.
    return styleParameter(noneSpecifiedText, false);
  }
}
