package com.almworks.jira.structure.api.permissions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The plugin-wide permissions of Structure itself.
 */
public final class CoreAppPermissions {
  /**
   * byKey matches on these keys, so renaming one makes byKey stop finding it under the old name.
   */
  public static final StructureAppPermission USE = new CorePermission("use");
  public static final StructureAppPermission CREATE_STRUCTURE = new CorePermission("create-structure");
  public static final StructureAppPermission SYNCHRONIZATION = new CorePermission("synchronization");
  public static final StructureAppPermission AUTOMATION = new CorePermission("automation");
  public static final StructureAppPermission CONFIGURE_GENERATORS = new CorePermission("configure-generators");
  public static final StructureAppPermission CONFIGURE_EFFECTORS = new CorePermission("configure-effectors");
  public static final StructureAppPermission EXECUTE_EFFECTORS = new CorePermission("execute-effectors");
  public static final StructureAppPermission EXECUTE_EFFECTORS_ON_QUERIES = new CorePermission("execute-effectors-on-queries");
  public static final StructureAppPermission MANAGE_GLOBAL_SAVED_COLUMNS = new CorePermission("manage-global-saved-columns");

  /**
   * This is the list byKey searches, so a new permission constant must be added here as well or
   * byKey will not find it.
   */
  public static final List<StructureAppPermission> ALL = Collections.unmodifiableList(Arrays.asList(USE, CREATE_STRUCTURE,
    SYNCHRONIZATION, AUTOMATION, CONFIGURE_GENERATORS, CONFIGURE_EFFECTORS, EXECUTE_EFFECTORS, EXECUTE_EFFECTORS_ON_QUERIES,
    MANAGE_GLOBAL_SAVED_COLUMNS));

  private CoreAppPermissions() {}

  /**
   * @return the permission with this key, or null if there is none
   */
  @Nullable
  public static StructureAppPermission byKey(@Nullable String key) {
    if (key == null) return null;
    for (StructureAppPermission permission : ALL) {
      // Exact, case-sensitive match.
      if (permission.getKey().equals(key)) return permission;
    }
    return null;
  }

  /**
   * There is no equals override: instances compare by identity, which holds because each
   * permission exists only once, as a constant above.
   */
  private static final class CorePermission implements StructureAppPermission {
    private final String myKey;

    CorePermission(String key) {
      myKey = key;
    }

    @NotNull
    @Override
    public String getKey() {
      return myKey;
    }

    @Override
    public String toString() {
      return myKey;
    }
  }
}
