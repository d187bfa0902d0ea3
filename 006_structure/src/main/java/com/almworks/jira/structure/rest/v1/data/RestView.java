/*
 * Converts structure views to a REST shape and back. fromView reads a view for one user and
 * derives writable and adminable from that user's effective permission. It exposes permission
 * rules and the owner only when the flags and the user's rights allow it. toBeanBuilder turns a
 * posted RestView into a StructureViewBean.Builder and copies only the parts that were sent. Seq
 * wraps a list of converted views, with the ids of preferred ones when built from menu items.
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
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement
@JsonPropertyOrder({"id", "name", "description", "writable", "adminable", "shared", "owner", "permissions", "spec"})
public class RestView {
  @XmlElement
  public Long id;
  @XmlElement
  public String name;
  @XmlElement
  public String description;
  @XmlElement
  public RestViewSpecification spec;
  // Output only: derived from the requesting user's permission and never read by toBeanBuilder.
  @XmlElement
  public Boolean writable;
  @XmlElement
  public Boolean adminable;
  @XmlElement
  public Boolean shared;
  @XmlElement
  public Boolean sharedWithAll;
  // Filled only when permissions were requested and the user has ADMIN on the view; null
  // otherwise.
  @XmlElement(name="permissions")
  public List<RestPermissionRule> permissions;
  @XmlElement
  public RestUser owner;
  // Set only when the owner is withheld: true if the view has an owner this user may not see,
  // false if it has none. It stays null when owner is filled or owners were not requested.
  @XmlElement
  public Boolean hasOwner;

  @NotNull
  public static RestView fromView(StructureView view, ApplicationUser user, boolean withPermissions,
    boolean withOwner, boolean canBrowseUsers,
    @NotNull StructurePluginHelper helper)
  {
    PermissionLevel perm = view.getEffectivePermission(user);
    // Callers must pass only views the user can see. The check runs only with assertions enabled.
    assert perm.includes(PermissionLevel.VIEW) : view;
    RestView r = new RestView();
    r.id = view.getId();
    r.name = view.getName();
    r.description = view.getDescription();
    r.spec = RestViewSpecification.fromBean(view.getSpecification());
    r.writable = perm.includes(PermissionLevel.EDIT);
    r.adminable = perm.includes(PermissionLevel.ADMIN);
    r.shared = view.isShared();
    r.sharedWithAll = view.isPublic();
    if (withPermissions && perm.includes(PermissionLevel.ADMIN)) {
      ArrayList<RestPermissionRule> restRules = new ArrayList<RestPermissionRule>();
      for (PermissionRule rule : view.getPermissions()) {
        restRules.add(RestPermissionRule.fromRuleObject(rule));
      }
      r.permissions = restRules;
    }
    if (withOwner) {
      ApplicationUser owner = view.getOwner();
      // Example: with canBrowseUsers false and the owner being another user, owner stays null and
      // hasOwner becomes true.
      if (owner != null && (canBrowseUsers || owner.equals(user))) {
        r.owner = RestUser.fromPermissionSubject(new PermissionSubject.JiraUser(owner), user, helper);
      } else {
        r.hasOwner = owner != null;
      }
    }
    return r;
  }

  // Mapping function for bulk conversion. Null views map to null, and neither permissions nor
  // owner are included.
  public static La<StructureView, RestView> fromView(final ApplicationUser user, @NotNull final StructurePluginHelper helper) {
    return new La<StructureView, RestView>() {
      @Override
      public RestView la(StructureView argument) {
        return argument == null ? null : RestView.fromView(argument, user, false, false, false, helper);
      }
    };
  }

  // id, name and description are copied even when null. Owner, permissions and spec are passed on
  // only when present. writable, adminable, shared, sharedWithAll and hasOwner are not read.
  public StructureViewBean.Builder toBeanBuilder() throws InvalidDataException {
    final StructureViewBean.Builder builder = new StructureViewBean.Builder();
    builder.setId(id);
    builder.setName(name);
    builder.setDescription(description);
    if (owner != null) {
      // A user key is used directly. Without one the owner is resolved by name, and a name that
      // yields no key sets a null owner.
      builder.setOwner(owner.userKey == null ?
          getUserPermissionByName(owner.name) : new PermissionSubject.JiraUser(owner.userKey));
    }
    // A null list leaves the builder's permissions unset, while an empty list sets no rules. Null
    // entries in the list are skipped.
    if (permissions != null) {
      List<PermissionRule> rules = new ArrayList<PermissionRule>();
      for (RestPermissionRule rule : permissions) {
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

  // Returns null for a null or empty name and for a name that yields no user key.
  private PermissionSubject getUserPermissionByName(String userName) {
    if (userName == null || userName.isEmpty()) {
      return null;
    }
    ApplicationUser user = StructureUtil.getApplicationUserByName(userName);
    String userKey = StructureUtil.getUserKey(user);
    return userKey == null ? null : new PermissionSubject.JiraUser(userKey);
  }

  @XmlRootElement
  public static class Seq {
    @XmlElement
    public List<RestView> views;
    @XmlElement
    public List<Long> preferred;

    public static Seq fromViews(List<StructureView> views, ApplicationUser user, boolean withPermissions,
      boolean withOwner, boolean canBrowseUsers,
      @NotNull StructurePluginHelper helper)
    {
      Seq r = new Seq();
      // A null input list leaves views null rather than empty.
      if (views != null) {
        r.views = new ArrayList<RestView>(views.size());
        for (StructureView view : views) {
          RestView rv = RestView.fromView(view, user, withPermissions, withOwner, canBrowseUsers, helper);
          r.views.add(rv);
        }
      }
      return r;
    }

    public static Seq fromItems(List<StructureViewMenuItem> items, ApplicationUser user, boolean withPermissions,
      boolean withOwner, boolean canBrowseUsers,
      @NotNull StructurePluginHelper helper)
    {
      Seq r = new Seq();
      if (items != null) {
        r.views = new ArrayList<RestView>(items.size());
        // Ids are gathered in item order for items flagged as preferred, while views still gets
        // every item.
        r.preferred = new ArrayList<Long>(5);
        for (StructureViewMenuItem item : items) {
          RestView rv = RestView.fromView(item.getView(), user, withPermissions, withOwner, canBrowseUsers, helper);
          r.views.add(rv);
          if (item.isPreferred()) {
            r.preferred.add(item.getView().getId());
          }
        }
      }
      return r;
    }
  }
}
