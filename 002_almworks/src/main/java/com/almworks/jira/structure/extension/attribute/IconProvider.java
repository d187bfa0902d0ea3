/*
 * Builds HTML icon markup for structure items and for attributes whose value is a project, user or
 * issue constant. The constructor registers one composite loader for the generic icon spec, split
 * by item class, and a set of derived loaders. Each derived loader reads a dependency attribute
 * (project, assignee, reporter, issue type, priority, status or run-as user) and turns its value
 * into markup. Issue and issue-constant icons come from the injected icon cache. Project, user,
 * version and generator markup is built here by static helpers that the composite and derived
 * loaders share. Each derived loader records the identity it read through addTrail and declares
 * the TRAIL dependency to match.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.RunAsUserProvider;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.icons.IssueConstantIconCache;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Joiner;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the generic "icon" attribute for each supported item type, plus icon attributes derived
 * from a project, user or issue constant attribute.
 */
public class IconProvider extends SimpleAttributeProvider {
  /**
   * Attribute ids, each backing one of the HTML-format specs below; the derived ids are named
   * after the attribute they read from.
   */
  public static final String ICON = "icon";
  public static final String PROJECT_ICON = "project.icon";
  public static final String ASSIGNEE_ICON = "assignee.icon";
  public static final String REPORTER_ICON = "reporter.icon";
  public static final String ISSUETYPE_ICON = "issuetype.icon";
  public static final String PRIORITY_ICON = "priority.icon";
  public static final String STATUS_ICON = "status.icon";
  public static final String RUN_AS_USER_ICON = "run-as-user.icon";

  /**
   * ICON_HTML is the single spec that every part of the composite loader, including the version
   * and generator loaders, is built on.
   */
  public static final AttributeSpec<String> ICON_HTML = new AttributeSpec<String>(ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> PROJECT_ICON_SPEC = new AttributeSpec<String>(PROJECT_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> ASSIGNEE_ICON_SPEC = new AttributeSpec<String>(ASSIGNEE_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> REPORTER_ICON_SPEC = new AttributeSpec<String>(REPORTER_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> TYPE_ICON_SPEC = new AttributeSpec<String>(ISSUETYPE_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> PRIORITY_ICON_SPEC = new AttributeSpec<String>(PRIORITY_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> STATUS_ICON_SPEC = new AttributeSpec<String>(STATUS_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> RUN_AS_USER_ICON_SPEC = new AttributeSpec<String>(RUN_AS_USER_ICON, ValueFormat.HTML);

  /**
   * Same as the user icon specs, but with the "print" parameter. Their loaders render a plain
   * image with a title instead of the hover-enabled one.
   */
  public static final AttributeSpec<String> ASSIGNEE_PRINTABLE_ICON_SPEC = ASSIGNEE_ICON_SPEC.withParam("print", true);
  public static final AttributeSpec<String> REPORTER_PRINTABLE_ICON_SPEC = REPORTER_ICON_SPEC.withParam("print", true);

  /**
   * Read only by IssueConstantAttributeIconLoader, which is a non-static inner class for that
   * reason; the composite loader's anonymous parts use the constructor argument directly.
   */
  private final IssueConstantIconCache myCache;

  public IconProvider(final IssueConstantIconCache cache) {
    myCache = cache;
    // One composite loader serves the "icon" spec. Each part handles only its own item class and
    // item types.
    registerCompositeLoader(ICON_HTML,
        new ItemClassAttributeLoader<Issue, String>(ICON_HTML, Issue.class, "com.almworks.jira.structure:type-issue") {
          // the icon's alt and title are the constant's name in the user's language
          @Override
          public Set<AttributeContextDependency> getContextDependencies() {
            return EnumSet.of(AttributeContextDependency.USER_LOCALE);
          }

          @Override
          protected AttributeValue<String> getValue(@NotNull Issue item, @NotNull ItemAttributeContext context) {
            // An issue item shows the icon of its issue type, taken from the same cache the
            // issue-constant loaders use.
            return AttributeValue.of(cache.getIconUrl(item.getIssueTypeObject(), context));
          }
        },
        new ItemClassAttributeLoader<Project, String>(ICON_HTML, Project.class, "com.almworks.jira.structure:type-project") {
          @Override
          protected AttributeValue<String> getValue(@NotNull Project item, @NotNull ItemAttributeContext context) {
            // Uses the same helper as the project.icon derived attribute, so a project item and a
            // project field render identically.
            return AttributeValue.of(getProjectIcon(item, context));
          }
        },
        new ItemClassAttributeLoader<ApplicationUser, String>(ICON_HTML, ApplicationUser.class, "com.almworks.jira.structure:type-user") {
          @Override
          protected AttributeValue<String> getValue(@NotNull ApplicationUser user, @NotNull ItemAttributeContext context) {
            // The generic icon of a user item is always the hover variant; only the printable
            // derived specs pass true.
            return AttributeValue.of(getUserIcon(user, context, false));
          }
        },
        new ItemClassAttributeLoader<IssueConstant, String>(ICON_HTML, IssueConstant.class,
            "com.almworks.jira.structure:type-status",
            "com.almworks.jira.structure:type-issuetype",
            "com.almworks.jira.structure:type-priority")
        {
          // the icon's alt and title are the constant's name in the user's language
          @Override
          public Set<AttributeContextDependency> getContextDependencies() {
            return EnumSet.of(AttributeContextDependency.USER_LOCALE);
          }

          @Override
          protected AttributeValue<String> getValue(@NotNull IssueConstant constant, @NotNull ItemAttributeContext context) {
            // One loader covers the status, issue type and priority item types, since all three
            // resolve to an IssueConstant and go through the cache the same way.
            return AttributeValue.of(cache.getIconUrl(constant, context));
          }
        },
        new VersionIconLoader(),
        new GeneratorIconLoader()
    );

    // Derived from the project attribute. It declares no locale dependency because the markup
    // holds only the base URL, id, key and name, none of which is localized text.
    registerLoader(new SimpleDerivedAttributeLoader<String, Project>(PROJECT_ICON_SPEC, CoreAttributeSpecs.PROJECT_SPEC) {
      @Override
      public Set<AttributeContextDependency> getContextDependencies() {
        return EnumSet.of(AttributeContextDependency.TRAIL);
      }

      @Override
      protected String getValue(@NotNull Project project, @NotNull DerivedAttributeContext context) {
        // The project identity is added to the trail before the markup is built, the same order
        // the other derived loaders follow.
        context.addTrail(getItemTrail(project));
        return getProjectIcon(project, context);
      }

      private ItemIdentity getItemTrail(@NotNull Project value) {
        return CoreIdentities.project(value);
      }
    });

    // Assignee and reporter each get two loaders on the same dependency spec: these two render the
    // hover image, and the print ones below render a titled image.
    registerLoader(new UserAttributeIconLoader(ASSIGNEE_ICON_SPEC, CoreAttributeSpecs.ASSIGNEE_SPEC, false));
    registerLoader(new UserAttributeIconLoader(REPORTER_ICON_SPEC, CoreAttributeSpecs.REPORTER_SPEC, false));

    registerLoader(new UserAttributeIconLoader(ASSIGNEE_PRINTABLE_ICON_SPEC, CoreAttributeSpecs.ASSIGNEE_SPEC, true));
    registerLoader(new UserAttributeIconLoader(REPORTER_PRINTABLE_ICON_SPEC, CoreAttributeSpecs.REPORTER_SPEC, true));

    // The item type key passed here must match the key the composite loader uses for the same
    // constant, because it becomes the item type of the trail identity.
    registerLoader(new IssueConstantAttributeIconLoader(TYPE_ICON_SPEC, CoreAttributeSpecs.ISSUETYPE_SPEC, "com.almworks.jira.structure:type-issuetype"));
    registerLoader(new IssueConstantAttributeIconLoader(PRIORITY_ICON_SPEC, CoreAttributeSpecs.PRIORITY_SPEC, "com.almworks.jira.structure:type-priority"));
    registerLoader(new IssueConstantAttributeIconLoader(STATUS_ICON_SPEC, CoreAttributeSpecs.STATUS_SPEC, "com.almworks.jira.structure:type-status"));
    
    // The run-as user icon reuses the non-print user loader on a spec that comes from
    // RunAsUserProvider.
    registerLoader(new UserAttributeIconLoader(RUN_AS_USER_ICON_SPEC, RunAsUserProvider.RUN_AS_USER_SPEC, false));
  }

  /**
   * Joins the classes with single spaces into an empty span, e.g. ("s-generator-icon", "x") gives
   * <span class="s-generator-icon x"></span>; the classes are not HTML-encoded.
   */
  private static String span(String... classes) {
    return "<span class=\"" + Joiner.on(" ").join(classes) + "\"></span>";
  }

  /**
   * A null project yields an empty string rather than markup; the derived loader's value is marked
   * not-null, so this guard matters for other callers.
   */
  private static String getProjectIcon(Project project, AttributeContext context) {
    if (project == null) {
      return "";
    }
    // Key and name are HTML-encoded because they go into attributes. The base URL and numeric id
    // are inserted as they are.
    return String.format("<img src=\"%s/secure/projectavatar?pid=%d&size=small\" alt=\"%s\" title=\"%s\">", context.getBaseUrl(), project.getId(), Util.htmlEncode(project.getKey()), Util.htmlEncode(project.getName()));
  }

  /**
   * The user key fills ownerId in both variants. Print mode uses the name as alt and the display
   * name as title, while the hover variant has no title.
   */
  private static String getUserIcon(ApplicationUser user, AttributeContext context, boolean forPrint) {
    if (user == null) {
      return getAnonymousIcon(context);
    }
    if (forPrint) {
      return String.format("<img src=\"%s/secure/useravatar?ownerId=%s&size=small\" alt=\"%s\" title=\"%s\">",
          context.getBaseUrl(),
          Util.htmlEncode(user.getKey()),
          Util.htmlEncode(user.getName()),
          Util.htmlEncode(user.getDisplayName())
      );
    } else {
      // Index %3$s reuses the user name for both rel and alt, so only three arguments are needed.
      return String.format("<img class=\"user-hover\" rel=\"%3$s\" src=\"%1$s/secure/useravatar?ownerId=%2$s&size=small\" alt=\"%3$s\">", context.getBaseUrl(), Util.htmlEncode(user.getKey()), Util.htmlEncode(user.getName()));
    }
  }

  private static String getAnonymousIcon(AttributeContext context) {
    // A null user, e.g. an unassigned issue, shows the anonymous avatar rather than an empty cell.
    return String.format("<img src=\"%s/secure/useravatar?avatarId=%d&size=small\">", context.getBaseUrl(), JiraFieldUtils.getAnonymousAvatarId(context, ComponentAccessor.getAvatarManager()));
  }

  /**
   * Public so code outside the loader can reuse it. A span class takes priority over a velocity
   * "icon" resource, whose rendered HTML is trimmed. It returns null when there is no descriptor,
   * or when the descriptor offers neither.
   */
  @Nullable
  public static String getGeneratorIcon(@NotNull GeneratorDriver driver) {
    GeneratorDescriptor descriptor = driver.getDescriptor();
    if (descriptor != null) {
      if (descriptor.getIconSpanClass() != null)
        return span("s-generator-icon", descriptor.getIconSpanClass());
      else if (descriptor.getResourceDescriptor("velocity", "icon") != null) {
        String iconHtml = descriptor.getHtml("icon");
        return Util.trimHtml(iconHtml);
      }
    }
    return null;
  }

  /**
   * Shared by the issue type, priority and status derived specs, which differ only in the
   * dependency spec and the item type key used for the trail.
   */
  private class IssueConstantAttributeIconLoader extends SimpleDerivedAttributeLoader<String, IssueConstant> {
    private final String myDependentItemType;

    public IssueConstantAttributeIconLoader(AttributeSpec<String> spec, AttributeSpec<? extends IssueConstant> dependencySpec, String dependentItemType) {
      // The raw cast lets a spec of any IssueConstant subtype serve as the dependency of this
      // loader's IssueConstant type.
      super(spec, (AttributeSpec) dependencySpec);
      myDependentItemType = dependentItemType;
    }

    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      // Needs the locale because the cache output depends on the user's language, and needs the
      // trail because getValue records the constant it read.
      return EnumSet.of(AttributeContextDependency.USER_LOCALE, AttributeContextDependency.TRAIL);
    }

    @Override
    protected String getValue(@NotNull IssueConstant value, @NotNull DerivedAttributeContext context) {
      context.addTrail(getItemTrail(value));
      // Passing the derived context lets the cache see the user's locale, which the dependency
      // declared above makes available.
      return myCache.getIconUrl(value, context);
    }

    private ItemIdentity getItemTrail(@NotNull IssueConstant value) {
      // The trail identity uses the same item type key that the loader is registered with, so the
      // derived value is tied to the right constant.
      return ItemIdentity.stringId(myDependentItemType, value.getId());
    }
  }

  /**
   * Static because it uses only the shared static helpers and its own print flag, unlike the
   * issue-constant loader, which needs the cache.
   */
  private static class UserAttributeIconLoader extends SimpleDerivedAttributeLoader<String, ApplicationUser> {
    private final boolean myForPrint;

    public UserAttributeIconLoader(AttributeSpec<String> spec, AttributeSpec<ApplicationUser> dependencySpec, boolean forPrint) {
      super(spec, dependencySpec);
      myForPrint = forPrint;
    }

    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(AttributeContextDependency.TRAIL);
    }

    @Override
    protected String getValue(@NotNull ApplicationUser user, @NotNull DerivedAttributeContext context) {
      // Records the user's core identity before rendering, so the derived value is linked to the
      // user it was computed from.
      context.addTrail(getItemTrail(user));
      return getUserIcon(user, context, myForPrint);
    }

    private ItemIdentity getItemTrail(@NotNull ApplicationUser user) {
      return CoreIdentities.user(user);
    }
  }

  /**
   * Versions get no image, only a span whose state class depends on two flags.
   */
  private static class VersionIconLoader extends ItemClassAttributeLoader<Version, String> {
    private static final String[] VERSION_CLASSES = {
        "s-jira-project-config-icon-version",
        "s-jira-project-config-icon-version-released",
        "s-jira-project-config-icon-version-archived",
        "s-jira-project-config-icon-version-released-archived",
    };

    public VersionIconLoader() {
      super(ICON_HTML, Version.class, "com.almworks.jira.structure:type-version");
    }

    /**
     * The result is the base class plus one state class; for a version that is both released and
     * archived, the index is 2 + 1 = 3, the released-archived class.
     */
    @Override
    protected AttributeValue<String> getValue(@NotNull Version version, @NotNull ItemAttributeContext context) {
      // archived adds 2, released adds 1 to pick the matching class
      int idx = (version.isArchived() ? 2 : 0) + (version.isReleased() ? 1 : 0);
      // The two flags pick from the array, so its order must stay as plain, released, archived,
      // released-archived, e.g. archived and not released gives 2.
      return AttributeValue.of(span("s-jira-project-config-icon", VERSION_CLASSES[idx]));
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      // The icon depends on the released and archived flags, which can change, so this value is
      // never cached.
      return AttributeCachingStrategy.MUST_NOT;
    }
  }

  /**
   * Serves generator items through the same generic icon spec, delegating the markup choice to
   * getGeneratorIcon.
   */
  private static class GeneratorIconLoader extends ItemClassAttributeLoader<GeneratorDriver, String> {
    public GeneratorIconLoader() {
      super(ICON_HTML, GeneratorDriver.class, "com.almworks.jira.structure:type-generator");
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull GeneratorDriver driver, @NotNull ItemAttributeContext context) {
      String iconHtml = getGeneratorIcon(driver);
      // A generator with no icon yields an undefined value rather than an empty string, unlike the
      // project helper's empty result for null.
      if (iconHtml == null)
        return AttributeValue.undefined();
      return AttributeValue.of(iconHtml);
    }
  }
}
