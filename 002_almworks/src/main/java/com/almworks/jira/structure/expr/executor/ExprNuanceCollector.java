/*
 * Receives each dependency reported through dependsOn, one call per dependency.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprNuance;

public interface ExprNuanceCollector {
  void dependsOn(ExprNuance.Dependency dependency);
}
