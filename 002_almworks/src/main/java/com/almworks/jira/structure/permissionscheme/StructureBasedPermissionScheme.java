package com.almworks.jira.structure.permissionscheme;

import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.util.I18nHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A permission scheme that lends the permissions of one structure: whoever may view (edit) the structure
 * may view (edit) what the scheme guards. Written as "structure:&lt;id&gt;".
 */
public class StructureBasedPermissionScheme {
  private static final String PREFIX = "structure:";

  private final long myStructureId;

  private StructureBasedPermissionScheme(long structureId) {
    myStructureId = structureId;
  }

  public long getStructureId() {
    return myStructureId;
  }

  @NotNull
  public static String encodeScheme(long structureId) {
    // E.g. id 42 gives "structure:42".
    return PREFIX + structureId;
  }

  /** The scheme written in the spec, or null if the spec is not a structure-based scheme. */
  @Nullable
  public static StructureBasedPermissionScheme decodeScheme(@Nullable String spec, StructureManager structureManager, I18nHelper i18nHelper) {
    // The prefix check is case-sensitive, so "Structure:1" is not a scheme.
    if (spec == null || !spec.startsWith(PREFIX)) return null;
    // When lvn gives null for the text after the prefix, the spec counts as not a scheme.
    Long id = StructureUtil.lvn(spec.substring(PREFIX.length()));
    return id == null ? null : new StructureBasedPermissionScheme(id);
  }
}
