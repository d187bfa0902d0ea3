/*
 * Holds a renderer type and a required flag. It reports empty descriptions and is never hidden.
 */
package com.almworks.jira.structure.structurefield;

public class FakeFieldLayoutItem {
  private final String myRendererType;
  private final boolean myRequired;

  FakeFieldLayoutItem(String rendererType, boolean required) {
    myRendererType = rendererType;
    myRequired = required;
  }

  public String getFieldDescription() {return "";}
  public String getRawFieldDescription() {return "";}
  public boolean isHidden() { return false; }
  public boolean isRequired() { return myRequired; }
  public String getRendererType() { return myRendererType; }
}
