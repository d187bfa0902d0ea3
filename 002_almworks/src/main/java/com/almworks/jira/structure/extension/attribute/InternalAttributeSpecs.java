package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;

/**
 * Attributes that the plug-in's own pages ask for and that are not part of the public API's set.
 */
public class InternalAttributeSpecs {
  /** Summary of an automation row (generator, effector): the module's summary template over its parameters. */
  public static final AttributeSpec<String> EXTENDED_SUMMARY = CoreAttributeSpecs.EXTENDED_SUMMARY_HTML;
}
