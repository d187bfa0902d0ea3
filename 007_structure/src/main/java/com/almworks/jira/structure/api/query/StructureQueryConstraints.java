package com.almworks.jira.structure.api.query;

import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.plugin.ModuleDescriptor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The S-JQL constraints that plug-ins provide, by name.
 */
public final class StructureQueryConstraints {
  /**
   * Has no constraints, so getConstraint always returns null.
   */
  public static final StructureQueryConstraints EMPTY = new StructureQueryConstraints(Collections.emptyList());

  @NotNull
  private final Map<String, StructureQueryConstraint> myConstraints;

  /** Constraints of the module descriptors, named by the descriptors; the first of a name wins. */
  public StructureQueryConstraints(@NotNull List<? extends ModuleDescriptor<? extends StructureQueryConstraint>> descriptors) {
    Map<String, StructureQueryConstraint> map = new LinkedHashMap<>();
    for (ModuleDescriptor<? extends StructureQueryConstraint> descriptor : descriptors) {
      String name = descriptor.getName();
      StructureQueryConstraint constraint = descriptor.getModule();
      // Descriptors with no name or no module are skipped. putIfAbsent keeps the first constraint
      // under a name, and LinkedHashMap keeps descriptor order for getNames.
      if (name != null && constraint != null) map.putIfAbsent(name, constraint);
    }
    myConstraints = Collections.unmodifiableMap(map);
  }

  @Nullable
  public StructureQueryConstraint getConstraint(@Nullable String name) {
    // A null or unknown name gives null.
    return myConstraints.get(name);
  }

  @NotNull
  public Set<String> getNames() {
    return myConstraints.keySet();
  }

  /**
   * Reports an error if the number of arguments is not within the bounds.
   *
   * @return the message set given (a new one if null)
   */
  @NotNull
  public static MessageSet validateArgumentCount(@Nullable List<String> arguments, int min, int max, @Nullable MessageSet messages) {
    MessageSet r = messages == null ? new MessageSetImpl() : messages;
    int n = arguments == null ? 0 : arguments.size();
    // With min 1, max 2 and 3 arguments, this reports "expected 1 to 2 arguments, got 3". Null
    // arguments count as 0.
    if (n < min || n > max) {
      r.addErrorMessage(min == max ? "expected " + min + " argument(s), got " + n : "expected " + min + " to " + max + " arguments, got " + n);
    }
    return r;
  }
}
