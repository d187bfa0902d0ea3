/*
 * Serves the configuration snapshot that the Structure widget client loads, as JSON or XML. The
 * GET handler first checks that Structure is available to the user. It then fills one
 * RestWidgetConfig from version and cluster data, mail settings, date formats, license and help
 * state, fields, permissions, extension data, export menu items, generic item types, index
 * consistency and a short list of recognised plugins. Each private helper builds one part, and
 * several of them return null rather than an empty collection when they find nothing. A second
 * GET/POST pair reads and stores the current user's board issue link action preference.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.StructurePluginHelperInternal;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.permissions.PermissionsCache;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.rest.v1.data.RestExportLink;
import com.almworks.jira.structure.rest.v1.data.RestGenericItemType;
import com.almworks.jira.structure.rest.v1.data.RestLinkActionType;
import com.almworks.jira.structure.rest.v1.data.RestWidgetConfig;
import com.almworks.jira.structure.settings.BoardIssueLinkActionOption;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.welcome.HelpContentManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lucene.IndexConsistencyChecker;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.FieldNameComparator;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.MailFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.plugin.web.api.WebItem;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/config/widget")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
@AnonymousSiteAccess
public class WidgetConfigResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(WidgetConfigResource.class);
  // Used with the key "gi-no-property" for the warnings about generic item type descriptors that
  // lack a title or a new-item title.
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  private final StructureLicenseManager myLicenseManager;
  private final PerspectiveManager myPerspectiveManager;
  private final FieldManager myFieldManager;
  private final PermissionsCache myPermissionsCache;
  private final ExtensionService myExtensionService;
  private final DynamicWebInterfaceManager myWebInterfaceManager;
  private final ClusterManager myClusterManager;
  private final IndexConsistencyChecker myIndexConsistencyChecker;
  private final HelpContentManager myHelpContentManager;
  private final FieldScreenManager myFieldScreenManager;
  private final PluginAccessor myPluginAccessor;
  // Read once, when the resource instance is built; when the dark feature is on, getFeatures
  // reports altInitialValuesInDialog to the client.
  private final boolean myAltInitialValues = DarkFeatures.getBoolean("structure.feature.altInitialValuesInDialog");


  // Plugin keys that getEnabledPlugins may report; other enabled plugins are never included in the
  // response.
  private final Set<String> myKnownPlugins = new HashSet<>(Arrays.asList("is.origo.jira.tempo-plugin", "com.tempoplugin.tempo-plan-core", "com.jiraeditor.jeditor"));

  @Inject
  public WidgetConfigResource(StructurePluginHelper helper, StructureLicenseManager licenseManager, PerspectiveManager perspectiveManager, FieldManager fieldManager, PermissionsCache permissionsCache, ExtensionService extensionService, DynamicWebInterfaceManager webInterfaceManager, ClusterManager clusterManager, IndexConsistencyChecker indexConsistencyChecker, HelpContentManager helpContentManager, FieldScreenManager fieldScreenManager, PluginAccessor pluginAccessor)
  {
    super(helper);
    myLicenseManager = licenseManager;
    myPerspectiveManager = perspectiveManager;
    myFieldManager = fieldManager;
    myPermissionsCache = permissionsCache;
    myExtensionService = extensionService;
    myWebInterfaceManager = webInterfaceManager;
    myClusterManager = clusterManager;
    myIndexConsistencyChecker = indexConsistencyChecker;
    myHelpContentManager = helpContentManager;
    myFieldScreenManager = fieldScreenManager;
    myPluginAccessor = pluginAccessor;
  }

  @GET
  public Response getWidgetConfig(@Context HttpServletRequest request) {
    // Nothing is gathered for users without access; they get the permission violation response
    // straight away.
    if (!isStructureAvailableToUser())
      return permissionViolation();
    RestWidgetConfig r = new RestWidgetConfig();
    r.structureVersion = Util.getStructureVersion();
    r.jiraVersion = Util.getJiraVersion();
    r.jiraClusterNodeId = myClusterManager.getNodeId();
    // The client flag is the inverse of the mail settings' "sending disabled" state.
    r.jiraEmailNotificationsEnabled = !MailFactory.getSettings().isSendingDisabled();
    r.jiraDateTimeFormats = getJiraDateTimeFormats();
    // licenseInvalid is only ever set to true here; a licensed instance leaves the field at its
    // default.
    if (!myLicenseManager.isLicensed()) r.licenseInvalid = true;

    // if welcome page is disabled, hide help in header
    // also hide admin tips when there is no help content
    boolean isWelcomeEnabled = DarkFeatures.getBoolean("structure.welcome.enabled", true);
    if (!isWelcomeEnabled) r.hideHelp = true;
    // Admin tips are hidden only when the welcome page is enabled but has no help content; when it
    // is disabled, hideHelp already hides all help.
    if (isWelcomeEnabled && myHelpContentManager.getHelpContent() == null) r.hideHelpAdminTips = true;

    final ApplicationUser user = myHelper.getUser();
    // A FieldException from getFields ends the whole request with a server error, so the client
    // never receives a partial configuration.
    try {
      // A field counts as visible when its id appears on any tab of any field screen, as collected
      // by visibleFieldIds.
      r.jiraFields = RestWidgetConfig.convertFields(getFields(), visibleFieldIds());
      r.jiraAgileRankFields = JiraFunc.CUSTOMFIELD_LONG_ID.arrayList(getAgileRankFields());
      r.canCreate = myPermissionsCache.isCreateIssueAllowedInEnabledProject(user);
      // Admins may browse users even without the global user picker permission.
      r.canBrowseUsers = myHelper.isAdmin() || myHelper.hasPermission(GlobalPermissionKey.USER_PICKER, user);
      r.canBulkChange = myHelper.hasPermission(GlobalPermissionKey.BULK_CHANGE, user);
      r.canCreateViews = myHelper.isViewCreationAllowed(user);
      r.canShareViews = myHelper.isViewSharingAllowed(user);
      r.canCreatePerspective = myPerspectiveManager.canCreatePerspective(user);
      r.canManageGlobalSavedColumns = myHelper.isManageGlobalSavedColumnsAllowed(user);
      r.features = getFeatures();
      // admin and anonymous are only set when true, so a logged-in non-admin leaves both at their
      // defaults.
      if (myHelper.isAdmin(user)) r.admin = true;
      if (user == null) r.anonymous = true;
      r.extensions = getExtensionsMap();
      r.exportLinks = getExportLinks(request);
      r.externalGenericItemTypes = getExternalGenericItemTypes();

      // The cast requires the injected helper to be a StructurePluginHelperInternal.
      r.restAsyncBackoff = ((StructurePluginHelperInternal) myHelper).getRestAsyncBackoff();

      r.globalError = checkGlobalErrors();

      r.enabledPlugins = getEnabledPlugins();

      r.canRunEffectorsOnQueryResults = myPermissionsCache.isAllowed(CoreAppPermissions.EXECUTE_EFFECTORS_ON_QUERIES, user);

      return ok(r);
    } catch (FieldException e) {
      // The stack trace is logged only at debug level; the warning line always carries just the
      // message.
      if (logger.isDebugEnabled()) logger.debug("cannot retrieve columns for user " + user + ": " + e, e);
      logger.warn("cannot retrieve columns for user " + user + ": " + e);
      return serverError("cannot retrieve columns: " + e.getMessage());
    }
  }

  @Nullable
  private List<RestExportLink> getExportLinks(HttpServletRequest request) {
    // The current request goes into the context under "request" so that items in the
    // "structure.export.menu" section are evaluated against it.
    final Map<String, Object> context = new HashMap<String, Object>();
    context.put("request", request);
    final Iterable<WebItem> items = myWebInterfaceManager.getDisplayableWebItems("structure.export.menu", context);

    ArrayList<RestExportLink> r = new ArrayList<RestExportLink>();
    for (WebItem item : items) {
      RestExportLink link = new RestExportLink();
      link.label = item.getLabel();
      link.title = item.getTitle();
      link.iconClasses = item.getStyleClass();
      link.moduleKey = item.getCompleteKey();
      link.url = item.getUrl();
      r.add(link);
    }
    // An empty result becomes null, so the export links are left unset when no item can be
    // displayed.
    return r.isEmpty() ? null : r;
  }

  @Nullable
  private Map<String, Map<String, Object>> getExtensionsMap() {
    // The map is created lazily, so the result stays null unless at least one core extension
    // supplies a non-empty configuration; LinkedHashMap keeps the order in which getCoreExtensions
    // iterates.
    Map<String, Map<String, Object>> r = null;
    Map<String, StructureCoreExtension> extensions = myExtensionService.getCoreExtensions();
    for (Map.Entry<String, StructureCoreExtension> e: extensions.entrySet()) {
      Map<String, Object> map = e.getValue().getConfigurationForWidget();
      if (map != null && !map.isEmpty()) {
        if (r == null)
          r = new LinkedHashMap<String, Map<String,Object>>();
        r.put(e.getKey(), map);
      }
    }
    return r;
  }

  @NotNull
  private List<NavigableField> getFields() throws FieldException {
    ApplicationUser user = myHelper.getUser();
    Set<NavigableField> fields = myFieldManager.getAvailableNavigableFields(user);

    // Custom fields whose type has neither a view template nor a column view template are dropped
    // through the iterator, since they have no template to render with.
    for (Iterator<NavigableField> iterator = fields.iterator(); iterator.hasNext();) {
      NavigableField field = iterator.next();
      if (field instanceof CustomField) {
        CustomFieldTypeModuleDescriptor descriptor = ((CustomField) field)
                .getCustomFieldType().getDescriptor();
        if (!descriptor.isViewTemplateExists() && !descriptor.isColumnViewTemplateExists())
          iterator.remove();
      }
    }
    // Fields are sorted by name using the current user's i18n helper, so the order follows the
    // user's language.
    Comparator<Field> nameComparator = new FieldNameComparator(myHelper.getI18n());
    List<NavigableField> orderedFields = new ArrayList<>(fields);
    orderedFields.sort(nameComparator);
    return orderedFields;
  }

  @NotNull
  private Set<String> visibleFieldIds() {
    // Every field placed on any tab of any screen contributes its id; a field that sits on several
    // screens appears once in the set.
    return myFieldScreenManager.getFieldScreens()
            .stream()
            .flatMap(screen -> screen.getTabs().stream())
            .flatMap(tab -> tab.getFieldScreenLayoutItems().stream())
            .map(FieldScreenLayoutItem::getFieldId)
            .collect(Collectors.toSet());
  }

  private static Collection<CustomField> getAgileRankFields() {
    // RankService may be unavailable or fail to link (e.g. NoClassDefFoundError), so any failure yields no rank fields
    try {
      RankService service = JiraComponents.getOSGiComponentInstanceOfType(RankService.class);
      return service != null ? service.getRankFields() : Collections.emptyList();
    } catch (Exception | LinkageError e) {
      return Collections.emptyList();
    }
  }

  @NotNull
  private List<RestGenericItemType> getExternalGenericItemTypes() {
    ExtensionService.StructureItemTypes itemTypes = myExtensionService.getStructureItemTypes();
    // Item types without a descriptor, hidden ones, those from Structure's own plugin and those
    // createRestGenericItemType rejects are dropped. The rest sort by weight ascending, with ties
    // broken by title: weights 10, missing and 5 come out as 5, 10, then the missing one, because
    // a missing weight becomes Integer.MAX_VALUE.
    return itemTypes.asMap().entrySet().stream()
            // only generic item types
            .filter(entry -> entry.getValue() instanceof GenericItemType)
            .map(entry -> itemTypes.getItemTypeDescriptor(entry.getKey()))
            // check for hidden & descriptor is null
            .filter(d -> d != null && !d.isHidden())
            // filter out The Structure's own plugin
            .filter(d -> !"com.almworks.jira.structure".equals(d.getPluginKey()))
            // convert to Rest model and filter
            .map(this::createRestGenericItemType)
            .filter(Objects::nonNull)
            // sort by weight and title
            .sorted(Comparator.comparing((RestGenericItemType t) -> t.weight).thenComparing(t -> t.title))
            .collect(Collectors.toList());
  }

  private RestGenericItemType createRestGenericItemType(ItemTypeDescriptor desc) {
    String title = desc.getTitle();
    String newItemTitle = desc.getNewItemTitle();
    // A missing weight becomes Integer.MAX_VALUE, so such types sort after any type with an
    // explicit weight.
    int weight = desc.getWeight() == null ? Integer.MAX_VALUE : desc.getWeight();
    // Null or empty title and newItemTitle each cause a warning and a null result, which the
    // caller filters out. The title is checked first, so a descriptor missing both only logs the
    // title warning.
    if (StringUtils.isEmpty(title)) {
      considerateLogger.warn("gi-no-property", "'title' is not specified for generic item type " + desc.getCompleteKey());
      return null;
    }
    if (StringUtils.isEmpty(newItemTitle)) {
      considerateLogger.warn("gi-no-property", "'newItemTitle' is not specified for generic item type " + desc.getCompleteKey());
      return null;
    }
    return new RestGenericItemType(desc.getCompleteKey(), title, newItemTitle, weight);
  }


  @Nullable
  private String checkGlobalErrors() {
    // When the index is inconsistent, the client receives a message localized for the current
    // user; otherwise globalError stays null.
    if (!myIndexConsistencyChecker.isConsistent()) {
      return StructureUtil.getTextInCurrentUserLocale("sw.widget.ph.global-error.inconsistent-index");
    }
    return null;
  }

  /**
   * @return list of supported enabled plugins
   */
  private List<String> getEnabledPlugins() {
    // The result keeps the order of the plugin accessor's enabled plugins, filtered down to the
    // keys in myKnownPlugins.
    return myPluginAccessor.getEnabledPlugins().stream()
      .map(Plugin::getKey)
      .filter(myKnownPlugins::contains)
      .collect(Collectors.toList());
  }

  @GET
  @Path("/issueLinkAction")
  public Response getBoardIssueLinkAction() {
    // No null check on the user is made here; a null user is passed on to getOptionForUser as it
    // is.
    ApplicationUser user = StructureAuth.getUser();

    BoardIssueLinkActionOption option = BoardIssueLinkActionOption.getOptionForUser(user, myHelper);

    RestLinkActionType result = new RestLinkActionType();
    // Only the action value of the option is sent back to the client.
    result.type = option.getAction();

    return ok(result);
  }

  @Nullable
  private Map<String, Object> getFeatures() {
    // Returns null when no feature flag is on, so the features property is left unset.
    Map<String, Object> features = new HashMap<String, Object>();
    if (myAltInitialValues) features.put("altInitialValuesInDialog", true);
    return features.isEmpty() ? null : features;
  }

  @NotNull
  private Map<String, Object> getJiraDateTimeFormats() {
    Map<String, Object> formats = new HashMap<>();
    ApplicationProperties props = ComponentAccessor.getApplicationProperties();
    // Each format is read with getDefaultBackedString, so a setting that has not been customised
    // falls back to the application default.
    formats.put("dateFormat", props.getDefaultBackedString("jira.lf.date.dmy"));
    formats.put("dateTimeFormat", props.getDefaultBackedString("jira.lf.date.time"));
    formats.put("datePickerJavascriptFormat", props.getDefaultBackedString("jira.date.picker.javascript.format"));
    formats.put("datePickerJavaFormat", props.getDefaultBackedString("jira.date.picker.java.format"));
    // 0 is Sunday, as in JS Date.getDay
    Calendar calendar = Calendar.getInstance(myHelper.getLocale());
    // Calendar numbers its days from SUNDAY = 1, so subtracting 1 gives the JS numbering: a
    // Monday-first locale yields 2 - 1 = 1, and a Sunday-first locale yields 0.
    formats.put("firstDayOfWeek", calendar.getFirstDayOfWeek() - 1);

    return formats;
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("/issueLinkAction")
  public Response setBoardIssueLinkAction(RestLinkActionType preferredAction) throws AtlassianCoreException, StructureException {
    ApplicationUser user = StructureAuth.getUser();
    // Only a logged-in user can store a preference; the type is passed on unchecked, and success
    // returns 204 No Content.
    if (user != null) {
      BoardIssueLinkActionOption.setOptionForUser(user, myHelper, preferredAction.type);
      return noContent();
    } else {
      // Anonymous callers get 400 Bad Request rather than a permission error.
      return error(Response.Status.BAD_REQUEST, "cannot set issue link action for anonymous user");
    }
  }
}
