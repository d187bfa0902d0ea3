package com.almworks.structure.confluence.macro;

import com.almworks.structure.confluence.macro.parameter.MacroParameter;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for macros with no body that render a block, sharing parameter parsing, titles and macro id
 * lookup.
 */
public abstract class AbstractMacro implements Macro {

  protected static final Pattern LONG_PATTERN = Pattern.compile("[0-9]+");
  protected final MacroAppLinkClient myAppLinkClient;
  protected final I18nResolver myI18nResolver;
  protected final String myMacroName;

  protected AbstractMacro(String macroName, MacroAppLinkClient appLinkClient, I18nResolver i18nResolver) {
    myMacroName = macroName;
    this.myAppLinkClient = appLinkClient;
    this.myI18nResolver = i18nResolver;
  }

  /*
   * Get the id of the macro instance from the macro definition in the conversion context,
   * or null if the definition has no identifier.
   *
   * The id is passed to the gadget instance as a parameter so that it stays the same
   * when other macros on the page are modified.
   */
  protected String getMacroId(ConversionContext conversionContext) {
    // Assumes the context always holds a "macroDefinition" property; a missing one fails with a
    // NullPointerException on the next line.
    MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
    // todo: to prevent changing id on renderer saving we can check shingle
    return macroDefinition.getMacroIdentifier().map(MacroId::getId).orElse(null);
  }

  protected String getMacroTitle(String objectName) {
    // A blank object name selects the "title.default" key, e.g. "ganttmacro.title.default" instead
    // of "ganttmacro.title".
    String i18nKey = StringUtils.isBlank(objectName) ? "title.default" : "title";
    return myI18nResolver.getText(myMacroName + (".") + i18nKey, new Serializable[]{objectName});
  }

  /**
   * Every parameter ends up in parsedFormParams: the corrected value when valid, otherwise its
   * default along with an error message.
   */
  protected void parseParameters(List<MacroParameter> parameters, Map<String, String> formParams, Map<String, Object> parsedFormParams, List<String> errors) {
    for (MacroParameter param : parameters) {
      // A missing form value falls back to the default before validation, so the default itself
      // must pass validation or an error is still reported.
      String value = formParams.getOrDefault(param.getName(), param.getDefaultValue());
      if (param.isValid(value)) {
        parsedFormParams.put(param.getName(), param.correct(value));
      } else {
        parsedFormParams.put(param.getName(), param.getDefaultValue());
        errors.add(myI18nResolver.getText("structuremacro.error.invalid-parameter", new Serializable[]{param.getName(), value}));
      }
    }
  }


  @Override
  public BodyType getBodyType() {
    return BodyType.NONE;
  }

  @Override
  public OutputType getOutputType() {
    return OutputType.BLOCK;
  }
}
