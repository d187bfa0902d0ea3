package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the owner and permission rules of a backed-up structure or view into those of this instance.
 * A backup of the current format names users, projects and roles (owner2, permissions2): they are
 * resolved by the subclass (a restore keeps the ids, a migration looks them up by name); an older
 * backup has only the encoded rules, which are checked. What cannot be resolved is dropped or kept
 * as the subclass decides, and told in the warnings.
 */
public abstract class PermissionResolver {
  protected final I18nHelper myI18nHelper;
  protected final ItemResolver myItemResolver;

  protected PermissionResolver(I18nHelper i18nHelper, ItemResolver itemResolver) {
    myI18nHelper = i18nHelper;
    myItemResolver = itemResolver;
  }

  @Nullable
  abstract String resolveUser(@Nullable BackupXMLReader.UserReference user, Consumer<I18nText> warnings);

  @Nullable
  abstract Long resolveProject(@Nullable BackupXMLReader.ProjectReference project, Consumer<I18nText> warnings);

  @Nullable
  abstract Long resolveRole(@Nullable BackupXMLReader.RoleReference role, Consumer<I18nText> warnings);

  /** Whether a rule for this user (of an older backup) is kept. */
  abstract boolean checkUser(@NotNull String userKey, @NotNull Consumer<I18nText> warnings);

  /** Whether a rule for this project role (of an older backup) is kept. */
  abstract boolean checkProjectRole(long projectId, long roleId, @NotNull Consumer<I18nText> warnings);

  protected boolean userExists(@Nullable String userKey) {
    return userKey != null && StructureUtil.getUserByKey(userKey) != null;
  }

  protected void warnMissingUser(Consumer<I18nText> warnings, BackupXMLReader.UserReference user) {
    warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-user", user.key, user.name));
  }

  protected void warnMissingProject(Consumer<I18nText> warnings, BackupXMLReader.ProjectReference project) {
    warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-project", project.projectId, project.key, project.name));
  }

  protected void warnMissingRole(Consumer<I18nText> warnings, BackupXMLReader.RoleReference role) {
    warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-role", role.roleId, role.name));
  }

  /** The subject a backed-up subject stands for here; null when it does not resolve. */
  @Nullable
  public PermissionSubject resolveSubject(@Nullable BackupXMLReader.SubjectReference subject, Consumer<I18nText> warnings) {
    // Kinds are tried in order: anyone, group, user, role; a subject with several set is taken by
    // the first.
    if (subject == null) return null;
    if (subject.anyone) return new PermissionSubject.Anyone();
    if (subject.group != null) return new PermissionSubject.JiraGroup(subject.group);
    if (subject.user != null) {
      String userKey = resolveUser(subject.user, warnings);
      return userKey == null ? null : new PermissionSubject.JiraUser(userKey);
    }
    if (subject.role != null) {
      // The role is resolved before the project, so a missing role drops the subject with no
      // project warning.
      Long roleId = resolveRole(subject.role, warnings);
      if (roleId == null) return null;
      // A role without a project gets project id 0; a project that does not resolve drops the
      // subject.
      Long projectId = subject.project == null ? Long.valueOf(0L) : resolveProject(subject.project, warnings);
      return projectId == null ? null : new PermissionSubject.ProjectRole(projectId, roleId);
    }
    // A subject of no known kind resolves to null without a warning.
    return null;
  }

  /** Whether a subject of an older backup's rule is kept. */
  public boolean checkSubject(@Nullable PermissionSubject subject, Consumer<I18nText> warnings) {
    if (subject instanceof PermissionSubject.JiraUser) {
      String userKey = ((PermissionSubject.JiraUser) subject).getUserKey();
      // A user subject with no key is dropped without calling checkUser.
      return userKey != null && checkUser(userKey, warnings);
    }
    if (subject instanceof PermissionSubject.ProjectRole) {
      PermissionSubject.ProjectRole role = (PermissionSubject.ProjectRole) subject;
      return checkProjectRole(role.getProjectId(), role.getRoleId(), warnings);
    }
    // Other kinds, such as anyone or a group, are kept unchecked; only null is dropped.
    return subject != null;
  }

  /**
   * The owner: the backup's named owner resolved when the backup has one, else the encoded owner
   * checked.
   */
  @NotNull
  public ResolvedOwner resolveOrCheckOwner(@Nullable BackupXMLReader.UserReference owner, @Nullable PermissionSubject encodedOwner) {
    List<I18nText> warnings = new ArrayList<>();
    PermissionSubject result;
    if (owner != null) {
      String userKey = resolveUser(owner, warnings::add);
      result = userKey == null ? null : new PermissionSubject.JiraUser(userKey);
    } else {
      // A missing encoded owner gives a null owner with no warning; a rejected one also gives
      // null.
      result = encodedOwner == null || checkSubject(encodedOwner, warnings::add) ? encodedOwner : null;
    }
    return new ResolvedOwner(result, texts(warnings));
  }

  /**
   * The permission rules: the backup's named rules resolved when it has them, else the encoded
   * rules checked. A rule that applies another structure's permissions is kept when the structure
   * filter accepts that structure; without a filter such rules are not taken.
   */
  @NotNull
  public ResolvedPermissions resolveOrCheckPermissions(@Nullable List<BackupXMLReader.EntityPermission> permissions,
    @Nullable List<PermissionRule> encodedRules, @Nullable LongPredicate structureFilter)
  {
    List<I18nText> warnings = new ArrayList<>();
    List<PermissionRule> result = new ArrayList<>();
    // Named permissions win whenever present, even an empty list: then no rules result and the
    // encoded rules are ignored.
    if (permissions != null) {
      for (BackupXMLReader.EntityPermission permission : permissions) {
        if (permission.applyStructureId != null) {
          addApplyStructure(result, permission.applyStructureId, structureFilter, warnings);
        } else {
          PermissionSubject subject = resolveSubject(permission.subject, warnings::add);
          if (subject != null) {
            // A rule without a level takes the level of serial 0.
            int level = permission.level == null ? 0 : permission.level;
            result.add(new PermissionRule.SetLevel(subject, PermissionLevel.fromSerial(level)));
          }
        }
      }
    } else if (encodedRules != null) {
      for (PermissionRule rule : encodedRules) {
        if (rule instanceof PermissionRule.ApplyStructure) {
          Long structureId = ((PermissionRule.ApplyStructure) rule).getStructureId();
          // An apply-structure rule without a structure id is dropped silently.
          if (structureId != null) addApplyStructure(result, structureId, structureFilter, warnings);
        } else if (rule instanceof PermissionRule.SetLevel) {
          // Encoded rules of other kinds are dropped without a warning.
          if (checkSubject(((PermissionRule.SetLevel) rule).getSubject(), warnings::add)) result.add(rule);
        }
      }
    }
    return new ResolvedPermissions(result, texts(warnings));
  }

  private static void addApplyStructure(List<PermissionRule> result, long structureId, @Nullable LongPredicate structureFilter,
    List<I18nText> warnings)
  {
    // Without a filter, every apply-structure rule is dropped with a warning.
    if (structureFilter != null && structureFilter.test(structureId)) {
      result.add(new PermissionRule.ApplyStructure(structureId));
    } else {
      warnings.add(new I18nText("s.admin.restore.permissions.warning.apply-structure", structureId));
    }
  }

  /** The warnings as one text, empty when there are none. */
  protected String texts(List<I18nText> warnings) {
    // Joined with "; ", so warnings a and b give "a; b"; none give "".
    return warnings.stream().map(w -> myI18nHelper.getText(w.getI18nKey(), w.getArguments())).collect(Collectors.joining("; "));
  }

  public static class ResolvedOwner {
    @Nullable
    public final PermissionSubject owner;
    @NotNull
    public final String warnings;

    ResolvedOwner(@Nullable PermissionSubject owner, @NotNull String warnings) {
      this.owner = owner;
      this.warnings = warnings;
    }
  }

  public static class ResolvedPermissions {
    @NotNull
    public final List<PermissionRule> permissions;
    @NotNull
    public final String warnings;

    ResolvedPermissions(@NotNull List<PermissionRule> permissions, @NotNull String warnings) {
      this.permissions = permissions;
      this.warnings = warnings;
    }
  }
}
