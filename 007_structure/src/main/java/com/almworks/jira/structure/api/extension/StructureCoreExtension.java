package com.almworks.jira.structure.api.extension;

import com.almworks.jira.structure.api.extension.license.AppSupportInfo;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the core extra data for the widget, for REST responses and for license support; each
 * method may return null.
 */
public interface StructureCoreExtension {
  /**
   * @return Map with widget configuration options
   */
  @Nullable
  Map<String, Object> getConfigurationForWidget();

  /**
   * @param requestData what the REST request asked of this extension (its own entry), null when it asked nothing
   * @return Data to be included in REST responses
   */
  @Nullable
  Object getRestResponseData(@Nullable Object requestData);

  /**
   * @return Support information for the current license
   */
  @Nullable
  AppSupportInfo getAppSupportInfo();
}
