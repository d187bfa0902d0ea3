package com.almworks.jira.structure.api.attribute;

/**
 * Specs of attributes that other apps built on Structure read; the same specs as in {@link CoreAttributeSpecs}.
 */
public class SharedAttributeSpecs {
  /**
   * The same instances as in CoreAttributeSpecs, so they are equal to those; KEY is the HTML one,
   * not KEY_TEXT.
   */
  public static final AttributeSpec<String> KEY = CoreAttributeSpecs.KEY;
  public static final AttributeSpec<String> SUMMARY = CoreAttributeSpecs.SUMMARY;
  public static final AttributeSpec<String> DESCRIPTION = CoreAttributeSpecs.DESCRIPTION;
  public static final AttributeSpec<String> URL = CoreAttributeSpecs.URL;
  public static final AttributeSpec<String> ICON = CoreAttributeSpecs.ICON;
  /**
   * Time values are Longs in the DURATION format.
   */
  public static final AttributeSpec<Long> TIME_SPENT = CoreAttributeSpecs.TIME_SPENT;
  public static final AttributeSpec<Long> REMAINING_ESTIMATE = CoreAttributeSpecs.REMAINING_ESTIMATE;
  public static final AttributeSpec<Long> ORIGINAL_ESTIMATE = CoreAttributeSpecs.ORIGINAL_ESTIMATE;
}
