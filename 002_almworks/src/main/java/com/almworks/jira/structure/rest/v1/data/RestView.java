/*
 * Converts a StructureView into a REST/XML shape for replies, and converts a submitted one back
 * into a StructureViewBean.Builder. fromView reads the caller's effective permission once. It
 * derives the writable and adminable flags, whether rules are exposed, and how the owner is shown
 * from that value and the flags passed in. The La variant wraps fromView with every optional part
 * turned off, for mapping collections. toBeanBuilder goes the other way: it resolves the owner by
 * key or name and hands the specification to RestViewSpecification. Seq packs many views by
 * calling fromView per element, and for menu items it also records the ids of preferred ones.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.data.RestPermissionRule;
import com.almworks.structure.commons.rest.data.RestUser;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@JsonPropertyOrder({"id", "name", "description", "writable", "adminable", "shared", "owner", "permissions", "spec"})
public class RestView {
  private static final Logger logger = LoggerFactory.getLogger(RestView.class);

  @XmlElement public Long id;
  @XmlElement public String name;
  @XmlElement public String description;
  @XmlElement public RestViewSpecification spec;
  @XmlElement public Boolean writable;
  @XmlElement public Boolean adminable;
  @XmlElement public Boolean shared;
  @XmlElement public Boolean sharedWithAll;
  @XmlElementWrapper(name="permissions")
  @XmlElement(name="permission")
  public List<RestPermissionRule> permissions;

  @XmlElement public RestUser owner;
  // set when owner info is not shown; true if the view has an owner
  @XmlElement public Boolean hasOwner;

  // Builds the REST form as seen by user. Example: with EDIT but not ADMIN, writable is true and
  // adminable false, and permissions stays null even when addPermissions is true. With addOwner
  // false, both owner and hasOwner stay null.
  public static RestView fromView(StructureView view, final ApplicationUser user, boolean addPermissions, boolean addOwner,
    boolean userCanBrowseUsers, @NotNull StructurePluginHelper helper)
  {
    // Every flag below comes from this one permission. The assertion expects callers to pass only
    // views the user can at least view, and it fires only when assertions are enabled.
    final PermissionLevel perm = view.getEffectivePermission(user);
    assert perm.includes(PermissionLevel.VIEW) : view;
    final RestView r = new RestView();
    r.id = view.getId();
    r.name = view.getName();
    r.description = view.getDescription();
    r.spec = RestViewSpecification.fromBean(view.getSpecification());
    r.writable = perm.includes(PermissionLevel.EDIT);
    r.adminable = perm.includes(PermissionLevel.ADMIN);
    r.shared = view.isShared();
    r.sharedWithAll = view.isPublic();
    // Rules are filled only for callers with ADMIN on the view, so an EDIT-level caller gets a
    // null permissions list.
    if (addPermissions && perm.includes(PermissionLevel.ADMIN)) {
      List<RestPermissionRule> restRules = new ArrayList<>();
      for (PermissionRule rule : view.getPermissions()) {
        restRules.add(RestPermissionRule.fromRuleObject(rule));
      }
      r.permissions = restRules;
    }
    if (addOwner) {
      ApplicationUser owner = view.getOwner();
      // add owner only if current user is that user or can browse users.
      if (owner != null && (userCanBrowseUsers || owner.equals(user))) {
        r.owner = RestUser.fromPermissionSubject(new PermissionSubject.JiraUser(owner), user, helper);
      } else {
        // When the owner is hidden or absent, only a boolean is reported. It is true if an owner
        // exists but this user may not see it, and false if the view has no owner.
        r.hasOwner = owner != null;
      }
    }
    return r;
  }

  // Returns a reusable mapping function for collection conversions. A null view maps to null, and
  // permissions and owner are never included in the result.
  public static La<StructureView, RestView> fromView(final ApplicationUser user, @NotNull final StructurePluginHelper helper) {
    return new La<StructureView, RestView>() {
      public RestView la(StructureView argument) {
        return argument == null ? null : fromView(argument, user, false, false, false, helper);
      }
    };
  }

  // Copies the request fields into a new builder. Id, name and description are set even when null,
  // while owner, permissions and spec are set only when present. An InvalidDataException from the
  // specification conversion propagates to the caller.
  public StructureViewBean.Builder toBeanBuilder() throws InvalidDataException {
    final StructureViewBean.Builder builder = new StructureViewBean.Builder();

    builder.setId(id);
    builder.setName(name);
    builder.setDescription(description);
    if (owner != null) {
      // A user key takes precedence over the name. A null or empty name, or one that does not
      // resolve to a key, results in setOwner(null).
      builder.setOwner(owner.userKey == null ? getUserPermissionByName(owner.name) : new PermissionSubject.JiraUser(owner.userKey));
    }
    if (permissions != null) {
      final List<PermissionRule> rules = new ArrayList<>();
      for (RestPermissionRule rule : permissions) {
        // Null entries in the submitted rules are skipped rather than rejected, and an empty list
        // still reaches setPermissions.
        if (rule != null) {
          rules.add(rule.toRuleObject());
        }
      }
      builder.setPermissions(rules);
    }
    if (spec != null) {
      builder.setSpecification(spec.toSpecBuilder());
    }

    return builder;
  }

  // Resolves a user name to a JiraUser subject through the user's key. Returns null for a null or
  // empty name, or when no key is found for that user.
  @Nullable
  private PermissionSubject getUserPermissionByName(String userName) {
    if (userName != null && !userName.isEmpty()) {
      ApplicationUser user = StructureUtil.getApplicationUserByName(userName);
      String userKey = StructureUtil.getUserKey(user);
      return userKey == null ? null : new PermissionSubject.JiraUser(userKey);
    } else {
      return null;
    }
  }

  // sequence
  @XmlRootElement
  public static class Seq {
    /**
     * Views in input order; null when the source list was null.
     */
    @XmlElement public List<RestView> views;
    /**
     * Ids of the views flagged as preferred; only fromItems fills it, so it stays null after
     * fromViews.
     */
    @XmlElement public List<Long> preferred;

    /**
     * Converts each view with the same flags. A null list yields a Seq whose views field is null
     * rather than an empty list.
     */
    public static Seq fromViews(List<StructureView> views, ApplicationUser user, boolean addPermissions, boolean addOwner,
      boolean userCanBrowseUsers, @NotNull StructurePluginHelper helper)
    {
      final Seq r = new Seq();
      if (views != null) {
        r.views = new ArrayList<>(views.size());
        for (StructureView view : views) {
          RestView rv = fromView(view, user, addPermissions, addOwner, userCanBrowseUsers, helper);
          if (rv != null) {
            r.views.add(rv);
          }
        }
      }
      return r;
    }

    /**
     * Works like fromViews but over menu items. Here preferred collects, in item order, the ids of
     * items whose isPreferred is true, and it is an empty list rather than null whenever items is
     * non-null.
     */
    public static Seq fromItems(List<StructureViewMenuItem> items, final ApplicationUser user, boolean addPermissions,
      boolean addOwner, final boolean userCanBrowseUsers, @NotNull final StructurePluginHelper helper) {
      Seq r = new Seq();
      if (items != null) {
        r.views = new ArrayList<RestView>(items.size());
        r.preferred = new ArrayList<Long>(5);
        for (StructureViewMenuItem item : items) {
          RestView rv = fromView(item.getView(), user, addPermissions, addOwner, userCanBrowseUsers, helper);
          if (rv != null) {
            r.views.add(rv);
            // The id is added only after its view has gone into views, so every preferred id also
            // appears among the views.
            if (item.isPreferred()) {
              r.preferred.add(item.getView().getId());
            }
          }
        }
      }
      return r;
    }
  }
}
