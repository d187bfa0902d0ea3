/*
 * Extends the public effector instance manager with one internal call that restores an instance
 * under an explicit id, module key and optional parameters and returns a long.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EffectorInstanceManagerInternals extends EffectorInstanceManager {
  long restoreEffectorInstance(long id, @NotNull String moduleKey, @Nullable Map<String, Object> parameters);
}
