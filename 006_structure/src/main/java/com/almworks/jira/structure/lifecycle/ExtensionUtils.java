package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.util.ConsiderateLogger;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for the plug-in's extension modules, reached through host-version neutral descriptor bridges.
 */
public class ExtensionUtils {
  private static final Logger logger = LoggerFactory.getLogger(ExtensionUtils.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * The descriptor's module if it loads and is of the class; null otherwise (a failure is logged, not thrown), so an
   * unloadable module can be told apart from a missing descriptor.
   */
  @Nullable
  public static <T> T getDescriptorBridgeModuleSafe(@NotNull Class<T> clazz, @Nullable ModuleDescriptorBridge<?> descriptor) {
    if (descriptor == null)
      return null;
    try {
      Object module = descriptor.getModule();
      // A module of another class, or a null module, is logged and gives null.
      if (clazz.isInstance(module))
        return clazz.cast(module);
      considerateLogger.warn(descriptor.getCompleteKey(), "resolved to " + module);
    } catch (Exception | LinkageError e) {
      considerateLogger.warn(descriptor.getCompleteKey(), "failed to resolve", e);
    }
    return null;
  }
}
