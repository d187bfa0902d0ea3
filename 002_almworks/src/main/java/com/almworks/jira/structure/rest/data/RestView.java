package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.util.JiraUsers;
import com.almworks.jira.structure.util.La;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a StructureView into a serialized record shaped for one user, and converts such a
 * record back into a StructureViewBean builder. fromView derives writable and adminable from the
 * user's effective permission, and adds permission rules and the owner only when asked and
 * allowed. toBeanBuilder reverses this, turning each RestPermissionRule back into a rule object.
 * Seq wraps lists of views and, when built from menu items, also records the preferred ones.
 */
@XmlRootElement
@JsonPropertyOrder(value = {"id", "name", "description", "writable", "adminable", "shared", "owner", "permissions", "spec"})
public class RestView {
  private static final Logger logger = LoggerFactory.getLogger(RestView.class);

  @XmlElement
  public Long id;
  @XmlElement
  public String name;
  @XmlElement
  public String description;
  @XmlElement
  public RestViewSpecification spec;
  @XmlElement
  public Boolean writable;
  @XmlElement
  public Boolean adminable;
  @XmlElement
  public Boolean shared;
  @XmlElement
  public Boolean sharedWithAll;
  // Wrapped, so XML nests each rule as a permission element inside one permissions element.
  @XmlElementWrapper(name = "permissions")
  @XmlElement(name = "permission")
  public List<RestPermissionRule> permissions;
  @XmlElement
  public RestUser owner;

  public static RestView fromView(StructureView view, User user, boolean withPermissions, boolean withOwner, boolean canBrowseUsers) {
    final ApplicationUser appUser = JiraUsers.from(user);
    final PermissionLevel perm = view.getEffectivePermission(appUser);
    // Callers must pass only views the user can at least see; with assertions off, this check is
    // skipped.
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
    // Rules go out only when requested and the user holds ADMIN on the view; otherwise permissions
    // stays null and is omitted.
    if (withPermissions && perm.includes(PermissionLevel.ADMIN)) {
      List<RestPermissionRule> restRules = new ArrayList<>();
      for (PermissionRule rule : view.getPermissions()) {
        restRules.add(RestPermissionRule.fromRuleObject(rule));
      }
      r.permissions = restRules;
    }
    if (withOwner) {
      PermissionSubject owner = view.getOwner();
      // The owner shows when the caller may browse users or is the owner; an owner that is not a
      // user still yields null from fromPermissionSubject.
      if (canBrowseUsers || TransferFormat.userMatches(appUser, owner)) {
        r.owner = RestUser.fromPermissionSubject(owner, user);
      }
    }
    return r;
  }

  // Mapping function for lists of views: null maps to null, and permissions and owner are never
  // included.
  public static La<StructureView,RestView> fromView(final User user) {
    return new La<StructureView, RestView>() {
      @Override
      public RestView la(StructureView argument) {
        return argument == null ? null : fromView(argument, user, false, false, false);
      }
    };
  }

  public StructureViewBean.Builder toBeanBuilder() throws InvalidDataException {
    StructureViewBean.Builder builder = new StructureViewBean.Builder();
    builder.setId(id);
    builder.setName(name);
    builder.setDescription(description);
    // An owner element with no userKey sets the owner to null explicitly; an absent owner element
    // leaves the builder untouched.
    if (owner != null) builder.setOwner(owner.userKey == null ? null : new PermissionSubject.JiraUser(owner.userKey));
    if (permissions != null) {
      List<PermissionRule> rules = new ArrayList<>();
      for (RestPermissionRule permission : permissions) {
        // Null rules are skipped; the first invalid rule throws InvalidDataException out of the
        // whole method.
        if (permission != null)
          rules.add(permission.toRuleObject());
      }
      builder.setPermissions(rules);
    }
    if (spec != null) builder.setSpecification(spec.toSpecBuilder());
    return builder;
  }


  @XmlRootElement
  public static class Seq {
    @XmlElement
    public List<RestView> views;
    @XmlElement
    public List<Long> preferred;

    public static Seq fromViews(List<StructureView> views, User user, boolean withPermissions, boolean withOwner, boolean canBrowseUsers) {
      final Seq r = new Seq();
      // A null list leaves views null rather than empty.
      if (views != null) {
        r.views = new ArrayList<RestView>(views.size());
        for (StructureView view : views) {
          final RestView rv = RestView.fromView(view, user, withPermissions, withOwner, canBrowseUsers);
          if (rv != null)
            r.views.add(rv);
        }
      }
      return r;
    }

    public static Seq fromItems(List<StructureViewMenuItem> items, User user, boolean withPermissions, boolean withOwner, boolean canBrowseUsers) {
      final Seq r = new Seq();
      if (items != null) {
        r.views = new ArrayList<RestView>(items.size());
        // Preferred ids follow menu order and are added only for items whose view converted.
        r.preferred = new ArrayList<Long>(5);
        for (StructureViewMenuItem item : items) {
          final RestView rv = RestView.fromView(item.getView(), user, withPermissions, withOwner, canBrowseUsers);
          if (rv != null) {
            r.views.add(rv);
            if (item.isPreferred())
              r.preferred.add(item.getView().getId());
          }
        }
      }
      return r;

    }
  }
}
