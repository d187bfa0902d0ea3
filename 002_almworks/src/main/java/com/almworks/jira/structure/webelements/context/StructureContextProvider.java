/*
 * Base for web panel context providers that expose a single structure to templates. getContextMap
 * puts the shared Util instance under "util". Inside StructureAuth.sudo for the given user, it
 * puts the result of getContextStructure under "structure". Subclasses supply only getStructureId.
 * An id of 0 or below falls back to the default not tied to a project. A StructureException or a
 * stopped plugin yields a placeholder structure instead of an error.
 */
package com.almworks.jira.structure.webelements.context;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StructureContextProvider extends AbstractJiraContextProvider {
  private static final Logger logger = LoggerFactory.getLogger(DefaultStructureContextProvider.class);

  protected final StructureConfiguration myConfiguration;
  protected final StructureManager myStructureManager;

  public StructureContextProvider(StructureConfiguration configuration, StructureManager structureManager) {
    myConfiguration = configuration;
    myStructureManager = structureManager;
  }

  @Override
  public Map getContextMap(ApplicationUser user, final JiraHelper jiraHelper) {
    // Filled from inside the callable, which is why the map is final; the callable returns null
    // and its result is discarded.
    final HashMap r = new HashMap();
    r.put("util", Util.INSTANCE);
    StructureAuth.sudo(user, false, new SimpleCallable<Void>() {
      @Override
      public Void call() {
        r.put("structure", getContextStructure(jiraHelper));
        return null;
      }
    });
    return r;
  }

  @NotNull
  protected Structure getContextStructure(JiraHelper jiraHelper) {
    // Starts at 0 so the catch blocks can still report an id if getStructureId itself throws.
    long sid = 0;
    try {
      sid = getStructureId(jiraHelper);
      // Example: DefaultProjectStructureContextProvider returns 0 when the page has no project;
      // that 0 is logged here and replaced by getDefaultStructureId(null).
      if (sid <= 0) {
        logger.warn(this + " cannot provide structure " + sid + " for user " + StructureAuth.getUser());
        sid = myConfiguration.getDefaultStructureId(null);
      }

      // Access is requested at VIEW level; failures reported as StructureException fall through to
      // the placeholder below.
      return myStructureManager.getStructure(sid, PermissionLevel.VIEW);
    } catch (StructureException e) {
      logger.warn("cannot retrieve structure " + sid + " for user " + StructureAuth.getUser());
      // The placeholder keeps the id that was requested, which may already be the substituted
      // default id.
      return createFallbackStructure(sid);
    } catch (StructureStoppedException e) {
      // A stopped plugin is not logged but gets the same placeholder.
      return createFallbackStructure(sid);
    }
  }

  /**
   * The placeholder structure has name "?", an empty description, no owner or permissions, NONE as
   * effective permission, and is not archived. Every setter and saveChanges return this without
   * storing anything, so edits to it are silently dropped.
   */
  private Structure createFallbackStructure(final long sid) {
    return new Structure() {
      public long getId() {
        return sid;
      }

      @NotNull
      public String getName() {
        return "?";
      }

      @NotNull
      public Structure setName(@Nullable String name) {
        return this;
      }

      @NotNull
      public String getDescription() {
        return "";
      }

      @NotNull
      public Structure setDescription(@Nullable String description) {
        return this;
      }

      @Nullable
      public ApplicationUser getOwner() {
        return null;
      }

      @Nullable
      public String getOwnerUserKey() {
        return null;
      }

      @NotNull
      public Structure setOwnerUserKey(@Nullable String owner) {
        return this;
      }

      @NotNull
      public Structure setOwner(@Nullable ApplicationUser owner) {
        return this;
      }

      @NotNull
      public List<PermissionRule> getPermissions() {
        return Collections.emptyList();
      }

      @NotNull
      public Structure setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
        return this;
      }

      @NotNull
      public PermissionLevel getEffectivePermission() {
        return PermissionLevel.NONE;
      }

      public boolean isEditRequiresParentIssuePermission() {
        return false;
      }

      @NotNull
      public Structure setEditRequiresParentIssuePermission(boolean flag) {
        return this;
      }

      public boolean isArchived() {
        return false;
      }

      @NotNull
      public Structure setArchived(boolean archived) {
        return this;
      }

      @NotNull
      public Structure saveChanges() throws StructureException {
        return this;
      }
    };
  }

  /**
   * Returns a positive structure id for this page, or 0 or below to request the default not tied
   * to a project.
   */
  protected abstract long getStructureId(JiraHelper jiraHelper);

}
