/*
 * Registers composite loaders for five attributes: summary, HTML description, plain-text
 * description, the internal extended summary and URL. Each composite holds loaders that each serve
 * one or a few item types, so the attribute is resolved by whichever loader matches the row's item
 * type. Most loaders read the item object that the context resolves and turn one of its properties
 * into a string. Loaders whose text is translated declare a USER_LOCALE dependency. The non-static
 * inner loaders read this provider's helper and integration fields, so those fields must be set
 * before the loaders are built.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.extension.item.VersionName;
import com.almworks.jira.structure.extension.item.generic.GenericItemTypeHelper;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.jira.structure.integration.insight.InsightObject;
import com.almworks.jira.structure.integration.servicedesk.RequestTypeAttributeLoader;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegration;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegrationSupplier;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.tempo.TempoAccount;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.entity.WithKey;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.NamedWithDescription;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MainProvider extends SimpleAttributeProvider {
  /**
   * Serves project and version items. A null or empty description yields undefined rather than an
   * empty value; any other description is HTML-encoded before it is returned.
   */
  private static final AttributeLoader<String> NAMED_DESCRIPTION_LOADER =
    new ItemClassAttributeLoader<NamedWithDescription, String>(CoreAttributeSpecs.DESCRIPTION, NamedWithDescription.class,
      "com.almworks.jira.structure:type-project", "com.almworks.jira.structure:type-version") {
      @Override
      protected AttributeValue<String> getValue(@NotNull NamedWithDescription item, @NotNull ItemAttributeContext context) {
        final String description = item.getDescription();
        return StringUtils.isEmpty(description) ? AttributeValue.undefined() : AttributeValue.of(Util.htmlEncode(description));
      }
    };

  /**
   * Serves issue and project items, whose URL is built from their key. For example, base URL "B"
   * and key "ABC-1" give "B/browse/ABC-1"; the key is HTML-encoded first.
   */
  private static final AttributeLoader<String> KEY_URL_LOADER = new ItemClassAttributeLoader<WithKey, String>(
    CoreAttributeSpecs.URL, WithKey.class, "com.almworks.jira.structure:type-issue", "com.almworks.jira.structure:type-project")
  {
    @Override
    protected AttributeValue<String> getValue(@NotNull WithKey item, ItemAttributeContext context) {
      return AttributeValue.of(String.format("%s/browse/%s", context.getBaseUrl(), Util.htmlEncode(item.getKey())));
    }
  };

  private static final AttributeLoader<String> GENERIC_ITEM_URL_LOADER = new ItemClassAttributeLoader<GenericItem,
    String>(CoreAttributeSpecs.URL, GenericItem.class, "com.almworks.jira.structure:type-memo", "com.almworks.jira.structure:type-planning-task")
  {
    @Override
    protected AttributeValue<String> getValue(@NotNull GenericItem item, ItemAttributeContext context) {
      // The URL is built by GenericItemTypeHelper from the row's item identity as well as the
      // item, so the identity from the context is passed along with it.
      return AttributeValue.of(GenericItemTypeHelper.getGenericItemUrl(context.getItemId(), item, context.getBaseUrl()));
    }
  };

  private static final AttributeLoader<String> INSIGHT_OBJECT_URL_LOADER = new ItemClassAttributeLoader<
    InsightObject,
    String>(
      CoreAttributeSpecs.URL, InsightObject.class, "com.almworks.jira.structure:type-insight-object")
  {
    @Override
    protected AttributeValue<String> getValue(@NotNull InsightObject item, @NotNull ItemAttributeContext context) {
      // Gives "<base>/secure/insight/assets/<key>", using the object's key as returned.
      return AttributeValue.of(String.format("%s/secure/insight/assets/%s", context.getBaseUrl(), item.getKey()));
    }
  };

  private static final AttributeLoader<String> USER_URL_LOADER =
    new ItemClassAttributeLoader<ApplicationUser, String>(
      CoreAttributeSpecs.URL, ApplicationUser.class, "com.almworks.jira.structure:type-user")
  {
    @Override
    protected AttributeValue<String> getValue(@NotNull ApplicationUser item, ItemAttributeContext context) {
      // The username is HTML-encoded and placed in the name query parameter of the profile page
      // URL.
      return AttributeValue.of(String.format("%s/secure/ViewProfile.jspa?name=%s", context.getBaseUrl(),
        Util.htmlEncode(item.getUsername())));
    }
  };

  /**
   * Source of the I18nHelper used by the folder, sprint, Tempo account and user summary loaders.
   */
  private final StructurePluginHelper myHelper;
  /**
   * Used only by the sprint summary loader to look up the name of the sprint's board.
   */
  private final GreenHopperIntegration myIntegration;
  /**
   * Taken from the supplier once, at construction, and handed to the request type summary loader.
   */
  private final ServiceDeskIntegration myServiceDeskIntegration;

  public MainProvider(StructurePluginHelper helper, GeneratorManagerInternals generatorManager,
    GreenHopperIntegration integration, ServiceDeskIntegrationSupplier sdIntegrationSupplier,
    ExtensionService extensionService, RendererManager rendererManager, ValueTextConverter textConverter)
  {
    myHelper = helper;
    myIntegration = integration;
    // Must be assigned before the loaders below are created, because
    // ServiceDeskRequestTypeSummaryLoader passes this field to its superclass constructor.
    myServiceDeskIntegration = sdIntegrationSupplier.get();

    // The createSummaryLoader entries map a resolved item to its name through a fixed function;
    // the loader classes after them handle types whose summary needs translation, the current user
    // or extension data.
    registerCompositeLoader(CoreAttributeSpecs.SUMMARY,
      createSummaryLoader("com.almworks.jira.structure:type-issue", Issue.class, JiraFunc.ISSUE_SUMMARY),
      createSummaryLoader("com.almworks.jira.structure:type-project", Project.class, JiraFunc.PROJECT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-version", Version.class, JiraFunc.PROJECTCONSTANT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-label", Label.class, JiraFunc.LABEL_LABEL),
      createSummaryLoader("com.almworks.jira.structure:type-status", Status.class, JiraFunc.ISSUECONSTANT_NAME_LOCAL),
      createSummaryLoader("com.almworks.jira.structure:type-resolution", Resolution.class, JiraFunc.ISSUECONSTANT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-issuetype", IssueType.class, JiraFunc.ISSUETYPE_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-priority", Priority.class, JiraFunc.ISSUECONSTANT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-project-component", ProjectComponent.class, JiraFunc.PROJECTCONSTANT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-cf-option", Option.class, JiraFunc.OPTION_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-group", Group.class, JiraFunc.GROUP_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-structure", Structure.class, StructureFunc.STRUCTURE_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-version-name", VersionName.class, La.adapt(VersionName::getName)),
      new FolderSummaryLoader(),
      new SprintSummaryLoader(),
      new AccountSummaryLoader(),
      new ServiceDeskRequestTypeSummaryLoader(),
      new GenericItemSummaryLoader(extensionService),
      new UserSummaryLoader(),
      new InsightObjectSummaryLoader()
    );

    // Looked up once and shared by the generic-item and issue HTML description loaders; both
    // accept a null renderer and then fall back to HTML encoding.
    JiraRendererPlugin wikiRenderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
    registerCompositeLoader(CoreAttributeSpecs.DESCRIPTION,
      NAMED_DESCRIPTION_LOADER,
      SprintParametersProvider.SPRINT_DESCRIPTION_HTML_LOADER,
      new GenericItemDescriptionHtmlLoader(extensionService, wikiRenderer),
      new IssueDescriptionHtmlLoader(wikiRenderer)
    );

    // Plain-text descriptions are neither rendered nor encoded. The issue entry maps an empty
    // description to null instead of passing on an empty string.
    registerCompositeLoader(CoreAttributeSpecs.DESCRIPTION.as(ValueFormat.TEXT),
      SprintParametersProvider.SPRINT_DESCRIPTION_TEXT_LOADER,
      VersionParametersProvider.VERSION_DESCRIPTION_TEXT_LOADER,
      new GenericItemDescriptionTextLoader(extensionService),
      AttributeLoaders.itemLoader(CoreAttributeSpecs.DESCRIPTION.as(ValueFormat.TEXT)).itemType("com.almworks.jira.structure:type-issue")
        .itemClass(Issue.class).valueFunction(issue -> StringUtils.defaultIfEmpty(issue.getDescription(), null)).build()
    );

    // Extended summaries come from the generator manager and from the extension service.
    registerCompositeLoader(InternalAttributeSpecs.EXTENDED_SUMMARY,
      new GeneratorSummaryLoader(generatorManager),
      new EffectorSummaryLoader(extensionService)
    );

    // URL loaders for keyed items (issue, project), users, memo and planning-task generic items,
    // and Insight objects.
    registerCompositeLoader(CoreAttributeSpecs.URL,
      KEY_URL_LOADER,
      USER_URL_LOADER,
      GENERIC_ITEM_URL_LOADER,
      INSIGHT_OBJECT_URL_LOADER);
  }

  /**
   * Binds one item type key to one item class; the generic T ensures the value function accepts
   * exactly the class the builder resolves the item to.
   */
  private static <T> AttributeLoader<String> createSummaryLoader(String itemType, Class<T> itemClass,
    Function<? super T, String> valueFunction)
  {
    return AttributeLoaders.itemLoader(CoreAttributeSpecs.SUMMARY).itemType(itemType)
      .itemClass(itemClass)
      .valueFunction(valueFunction)
      .build();
  }

  /**
   * Folders with a string identity hold either a literal name marked by a leading "/" or an i18n
   * key, so their summary can depend on the user's locale. Folders with a long identity keep their
   * name as stored.
   */
  private class FolderSummaryLoader extends ItemTypeAttributeLoader<String> {
    public FolderSummaryLoader() {
      super(CoreAttributeSpecs.SUMMARY, "com.almworks.jira.structure:type-folder");
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(AttributeContextDependency.USER_LOCALE);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.MAY;
    }

    /**
     * Yields undefined when the context has no Folder, or when the identity is neither a string
     * nor a long id.
     */
    public AttributeValue<String> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      final Folder folder = context.getItem(Folder.class);
      if (folder != null) {
        final String name = folder.getName();
        if (itemId.isStringId()) {
          // For example, a string-id folder named "/Inbox" shows "Inbox". A name without the slash
          // is passed to getText as a key.
          return AttributeValue.of(name.startsWith("/") ? name.substring(1) : myHelper.getI18n().getText(name));
        } else if (itemId.isLongId()) {
          return AttributeValue.of(name);
        }
      }
      return AttributeValue.undefined();
    }
  }

  /**
   * Builds the summary in two steps: first it adds the board name when one is found, then it wraps
   * the result in a message for the sprint's state. Because of this order, the state text wraps
   * the combined sprint-and-board text.
   */
  private class SprintSummaryLoader extends ItemClassAttributeLoader<Sprint, String> {
    public SprintSummaryLoader() {
      super(CoreAttributeSpecs.SUMMARY, Sprint.class, "com.almworks.jira.structure:type-sprint");
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(AttributeContextDependency.USER_LOCALE);
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull Sprint item, @NotNull ItemAttributeContext context) {
      final I18nHelper i18n = myHelper.getI18n();

      String name = item.getName();

      // The board name is looked up as the current user. A null result leaves the bare sprint
      // name.
      String rapidViewName = myIntegration.getRapidViewName(StructureAuth.getUser(), item.getRapidViewId());
      if (rapidViewName != null) {
        name = i18n.getText("s.ext.it.sprint.summary.name-board", name, rapidViewName);
      }

      // The switch has no default branch, so a state other than ACTIVE, FUTURE or CLOSED leaves
      // the name unchanged.
      switch (item.getState()) {
      case ACTIVE:
        name = i18n.getText("s.ext.it.sprint.summary.active", name);
        break;
      case FUTURE:
        name = i18n.getText("s.ext.it.sprint.summary.future", name);
        break;
      case CLOSED:
        name = i18n.getText("s.ext.it.sprint.summary.closed", name);
        break;
      }
      return AttributeValue.of(name);
    }
  }

  /**
   * Tempo account summary: the account name plus a status part, formatted by one message key.
   */
  private class AccountSummaryLoader extends ItemClassAttributeLoader<TempoAccount, String> {

    public AccountSummaryLoader() {
      super(CoreAttributeSpecs.SUMMARY, TempoAccount.class, "com.almworks.jira.structure:type-tempo-account");
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(AttributeContextDependency.USER_LOCALE);
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull TempoAccount account, @NotNull ItemAttributeContext context) {
      I18nHelper i18n = myHelper.getI18n();
      String name = account.getName();
      // An open account gets an empty status part. Any other account gets its translated status in
      // parentheses, e.g. "(<status text>)", passed as the second argument of the summary message.
      final String status = account.isOpen() ? "" : "(" + i18n.getText(account.getStatus().getI18nKey()) + ")";
      return AttributeValue.of(i18n.getText("s.ext.gen.grouper.tempo.accounts.account.summary", name, status));
    }
  }

  /**
   * The request type's name, untranslated. Item resolution is left to RequestTypeAttributeLoader,
   * which receives the service desk integration.
   */
  private class ServiceDeskRequestTypeSummaryLoader extends RequestTypeAttributeLoader<String> {
    public ServiceDeskRequestTypeSummaryLoader() {
      super(myServiceDeskIntegration, CoreAttributeSpecs.SUMMARY);
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull RequestType item, @NotNull ItemAttributeContext context) {
      return AttributeValue.of(item.getName());
    }
  }

  /**
   * HTML description for generic items. Item types for which isFieldSupportingGenericItemType is
   * true are rejected, so this loader does not serve them.
   */
  private static class GenericItemDescriptionHtmlLoader extends GenericItemAttributeLoader<String> {
    @Nullable
    final JiraRendererPlugin wikiRenderer;

    GenericItemDescriptionHtmlLoader(ExtensionService extensionService, @Nullable JiraRendererPlugin renderer) {
      super(extensionService, CoreAttributeSpecs.DESCRIPTION);
      this.wikiRenderer = renderer;
    }

    @Override
    public boolean isItemTypeSupported(@NotNull String itemType) {
      return super.isItemTypeSupported(itemType) && !GenericItemFieldsUtil.isFieldSupportingGenericItemType(itemType);
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull GenericItem item, ItemAttributeContext context) {
      String description = item.getDescription();
      // Rendering gets a null render context. The emptiness check comes after rendering or
      // encoding, so output that ends up empty also yields undefined.
      if (wikiRenderer != null)
        description = wikiRenderer.render(description, null);
      else
        description = Util.htmlEncode(description);
      return StringUtils.isEmpty(description) ? AttributeValue.undefined() : AttributeValue.of(description);
    }
  }

  /** An issue's description rendered as wiki markup (HTML-encoded without the renderer). */
  private static class IssueDescriptionHtmlLoader extends ItemClassAttributeLoader<Issue, String> {
    @Nullable
    private final JiraRendererPlugin myWikiRenderer;

    IssueDescriptionHtmlLoader(@Nullable JiraRendererPlugin wikiRenderer) {
      super(CoreAttributeSpecs.DESCRIPTION, Issue.class, "com.almworks.jira.structure:type-issue");
      myWikiRenderer = wikiRenderer;
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
      String description = issue.getDescription();
      // Blank descriptions, including whitespace-only ones, yield undefined before any rendering
      // is tried.
      if (StringUtils.isBlank(description)) return AttributeValue.undefined();
      // Each call renders with a new IssueRenderContext; without a renderer the raw text is
      // HTML-encoded.
      return AttributeValue.of(myWikiRenderer != null ? myWikiRenderer.render(description, new IssueRenderContext()) : Util.htmlEncode(description));
    }
  }

  /**
   * Plain-text counterpart of the generic HTML description loader, with the same item type filter.
   * It returns the raw description, or undefined when it is null or empty.
   */
  private static class GenericItemDescriptionTextLoader extends GenericItemAttributeLoader<String> {

    protected GenericItemDescriptionTextLoader(ExtensionService extensionService) {
      super(extensionService, CoreAttributeSpecs.DESCRIPTION.as(ValueFormat.TEXT));
    }

    @Override
    public boolean isItemTypeSupported(@NotNull String itemType) {
      return super.isItemTypeSupported(itemType) && !GenericItemFieldsUtil.isFieldSupportingGenericItemType(itemType);
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull GenericItem item, ItemAttributeContext context) {
      String description = item.getDescription();
      return StringUtils.isEmpty(description) ? AttributeValue.undefined() : AttributeValue.of(description);
    }
  }

  /**
   * A generic item's summary is its name, with no locale dependency.
   */
  private static class GenericItemSummaryLoader extends GenericItemAttributeLoader<String> {

    GenericItemSummaryLoader(ExtensionService extensionService) {
      super(extensionService, CoreAttributeSpecs.SUMMARY);
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull GenericItem item, ItemAttributeContext context) {
      return AttributeValue.of(item.getName());
    }
  }

  /**
   * The display name, wrapped in an "inactive" message for inactive users. That message is why the
   * loader depends on the user's locale.
   */
  private class UserSummaryLoader extends ItemClassAttributeLoader<ApplicationUser, String> {
    UserSummaryLoader() {
      super(CoreAttributeSpecs.SUMMARY, ApplicationUser.class, "com.almworks.jira.structure:type-user");
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(AttributeContextDependency.USER_LOCALE);
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull ApplicationUser applicationUser,
      @NotNull ItemAttributeContext context)
    {
      final I18nHelper i18n = myHelper.getI18n();

      String displayName = applicationUser.getDisplayName();
      if (!applicationUser.isActive())
        displayName = i18n.getText("s.ext.it.user.summary.inactive", displayName);

      return AttributeValue.of(displayName);
    }
  }

  /**
   * The object's label, taken as returned and with no locale dependency.
   */
  private static class InsightObjectSummaryLoader extends ItemClassAttributeLoader<InsightObject, String> {
    public InsightObjectSummaryLoader() {
      super(CoreAttributeSpecs.SUMMARY, InsightObject.class, "com.almworks.jira.structure:type-insight-object");
    }

    @Nullable
    @Override
    protected AttributeValue<String> getValue(@NotNull InsightObject item, @NotNull ItemAttributeContext context) {
      return AttributeValue.of(item.getLabel());
    }
  }
}
