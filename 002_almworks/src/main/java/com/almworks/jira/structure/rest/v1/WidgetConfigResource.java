/*
 * REST resource under /config/widget that gathers one configuration snapshot for the client
 * widget. The snapshot holds product versions, cluster node, mail status, date formats, license
 * and help flags, the sorted field list, the user's permissions, extension settings, export menu
 * links, generic item types, global errors and detected Tempo plugins. getWidgetConfig fills a
 * RestWidgetConfig by calling the private helpers in turn, and several helpers return null instead
 * of an empty collection. Two more endpoints read and store the current user's board issue link
 * action through BoardIssueLinkActionOption.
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
import com.almworks.jira.structure.rest.v1.data.RestWidgetConfig;
import com.almworks.jira.structure.settings.BoardIssueLinkActionOption;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.welcome.HelpContentManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lucene.IndexConsistencyChecker;
import com.almworks.structure.commons.tempo.TempoIntegration;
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
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.plugin.web.api.WebItem;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/config/widget")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class WidgetConfigResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(WidgetConfigResource.class);
  // Used only for the warnings about incomplete generic item type descriptors, each passed the
  // message key "gi-no-property".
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
  private final TempoIntegration myTempoIntegration;
  private final FieldScreenManager myFieldScreenManager;
  // A field initializer, so the dark feature is read once per resource instance; getFeatures sees
  // a later change only in a new instance.
  private final boolean myAltInitialValues = DarkFeatures.getBoolean("structure.feature.altInitialValuesInDialog");

  public WidgetConfigResource(StructurePluginHelper helper, StructureLicenseManager licenseManager,
      PerspectiveManager perspectiveManager, FieldManager fieldManager, PermissionsCache permissionsCache,
      ExtensionService extensionService, DynamicWebInterfaceManager webInterfaceManager,
      ClusterManager clusterManager, IndexConsistencyChecker indexConsistencyChecker,
      HelpContentManager helpContentManager, TempoIntegration tempoIntegration, FieldScreenManager fieldScreenManager)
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
    myTempoIntegration = tempoIntegration;
    myFieldScreenManager = fieldScreenManager;
  }

  // Anonymous calls pass the REST layer, but isStructureAvailableToUser is checked before any data
  // is gathered. The boolean flags licenseInvalid, hideHelp, hideHelpAdminTips, admin and
  // anonymous are only ever set to true and otherwise keep RestWidgetConfig's defaults.
  @GET
  @AnonymousAllowed
  public Response getWidgetConfig(@Context HttpServletRequest request) {
    if (!isStructureAvailableToUser()) {
      return permissionViolation();
    }
    RestWidgetConfig r = new RestWidgetConfig();
    r.structureVersion = Util.getStructureVersion();
    r.jiraVersion = Util.getJiraVersion();
    r.jiraClusterNodeId = myClusterManager.getNodeId();
    r.jiraEmailNotificationsEnabled = !MailFactory.getSettings().isSendingDisabled();
    r.jiraDateTimeFormats = getJiraDateTimeFormats();
    if (!myLicenseManager.isLicensed()) {
      r.licenseInvalid = true;
    }
    // The welcome feature defaults to on; when it is off, help is hidden entirely and the
    // admin-tips check below is skipped.
    boolean isWelcomeEnabled = DarkFeatures.getBoolean("structure.welcome.enabled", true);
    if (!isWelcomeEnabled) {
      r.hideHelp = true;
    }
    if (isWelcomeEnabled && myHelpContentManager.getHelpContent() == null) {
      r.hideHelpAdminTips = true;
    }
    // Null for an anonymous request, and passed as-is to the permission checks below.
    ApplicationUser user = myHelper.getUser();
    try {
      // getFields supplies the filtered, name-sorted fields and visibleFieldIds the ids placed on
      // any screen tab; a FieldException here jumps to the catch and discards the partly filled
      // config.
      r.jiraFields = RestWidgetConfig.convertFields(getFields(), visibleFieldIds());
      r.jiraAgileRankFields = JiraFunc.CUSTOMFIELD_LONG_ID.arrayList(getAgileRankFields());
      r.canCreate = myPermissionsCache.isCreateIssueAllowedInEnabledProject(user);
      // Admins get user browsing without holding the USER_PICKER global permission.
      r.canBrowseUsers = myHelper.isAdmin() || myHelper.hasPermission(GlobalPermissionKey.USER_PICKER, user);
      r.canBulkChange = myHelper.hasPermission(GlobalPermissionKey.BULK_CHANGE, user);
      r.canCreateViews = myHelper.isViewCreationAllowed(user);
      r.canShareViews = myHelper.isViewSharingAllowed(user);
      r.canCreatePerspective = myPerspectiveManager.canCreatePerspective(user);
      r.canManageGlobalSavedColumns = myHelper.isManageGlobalSavedColumnsAllowed(user);
      r.features = getFeatures();
      if (myHelper.isAdmin(user)) {
        r.admin = true;
      }
      if (user == null) {
        r.anonymous = true;
      }
      r.extensions = getExtensionsMap();
      r.exportLinks = getExportLinks(request);
      r.externalGenericItemTypes = getExternalGenericItemTypes();
      // Requires the injected helper to be the StructurePluginHelperInternal implementation, or
      // the cast throws ClassCastException.
      r.restAsyncBackoff = ((StructurePluginHelperInternal)myHelper).getRestAsyncBackoff();
      r.globalError = checkGlobalErrors();
      r.enabledPlugins = getEnabledPlugins();
      r.canRunEffectorsOnQueryResults = myPermissionsCache.isAllowed(CoreAppPermissions.EXECUTE_EFFECTORS_ON_QUERIES, user);
      return ok(r);
    } catch (FieldException e) {
      if (logger.isDebugEnabled()) logger.debug("cannot retrieve columns for user " + user + ": " + e, e);
      logger.warn("cannot retrieve columns for user " + user + ": " + e);
      return serverError("cannot retrieve columns: " + e.getMessage());
    }
  }

  // Asks for the displayable web items of the "structure.export.menu" section, with the request in
  // the context so item conditions can inspect it, and copies label, title, style classes,
  // complete key and URL of each into a RestExportLink.
  private List<RestExportLink> getExportLinks(HttpServletRequest request) {
    Map<String, Object> context = new HashMap<>();
    context.put("request", request);
    Iterable<WebItem> items = myWebInterfaceManager.getDisplayableWebItems("structure.export.menu", context);
    ArrayList<RestExportLink> r = new ArrayList<>();
    for (WebItem item : items) {
      RestExportLink link = new RestExportLink();
      link.label = item.getLabel();
      link.title = item.getTitle();
      link.iconClasses = item.getStyleClass();
      link.moduleKey = item.getCompleteKey();
      link.url = item.getUrl();
      r.add(link);
    }
    // Null rather than an empty list when no export item is displayable.
    return r.isEmpty() ? null : r;
  }

  // Collects the widget configuration of each core extension under the extension's key. The
  // LinkedHashMap keeps the extensions' iteration order and is created only when the first
  // non-empty configuration appears, so the result is null when no extension contributes.
  private Map<String, Map<String, Object>> getExtensionsMap() {
    Map<String, Map<String, Object>> r = null;
    Map<String, StructureCoreExtension> extensions = myExtensionService.getCoreExtensions();
    for (Map.Entry<String, StructureCoreExtension> e : extensions.entrySet()) {
      Map<String, Object> map = e.getValue().getConfigurationForWidget();
      if (map == null || map.isEmpty() ) continue;
      if (r == null) r = new LinkedHashMap<>();
      r.put(e.getKey(), map);
    }
    return r;
  }

  // Starts from the navigable fields available to the current user and drops custom fields whose
  // type has neither a view template nor a column view template. A custom field type with only an
  // edit template is therefore excluded, while non-custom fields are never removed. The survivors
  // are then copied to a list and sorted by name through the user's i18n helper.
  private List<NavigableField> getFields() throws FieldException {
    ApplicationUser user = myHelper.getUser();
    Set<NavigableField> fields = myFieldManager.getAvailableNavigableFields(user);
    Iterator<NavigableField> iterator = fields.iterator();
    while (iterator.hasNext()) {
      NavigableField field = iterator.next();
      if (field instanceof CustomField) {
        CustomFieldTypeModuleDescriptor descriptor = ((CustomField) field).getCustomFieldType().getDescriptor();
        if (!descriptor.isViewTemplateExists() && !descriptor.isColumnViewTemplateExists()) {
          iterator.remove();
        }
      }
    }
    // sort
    Comparator<Field> nameComparator = new FieldNameComparator(myHelper.getI18n());
    List<NavigableField> orderedFields = new ArrayList<>(fields);
    Collections.sort(orderedFields, nameComparator);
    return orderedFields;
  }

  // Gathers the field id of every layout item on every tab of every field screen; the set removes
  // duplicates, so a field placed on three screens appears once.
  private Set<String> visibleFieldIds() {
    return myFieldScreenManager.getFieldScreens().stream()
      .flatMap(screen -> screen.getTabs().stream())
      .flatMap(tab -> tab.getFieldScreenLayoutItems().stream())
      .map(FieldScreenLayoutItem::getFieldId)
      .collect(Collectors.toSet());
  }

  // Any Exception or LinkageError while looking up or calling RankService, such as
  // NoClassDefFoundError when its class cannot be loaded, yields an empty list, as does a null
  // service.
  private static Collection<CustomField> getAgileRankFields() {
    try {
      RankService service = (RankService) JiraComponents.getOSGiComponentInstanceOfType(RankService.class);
      return service != null ? service.getRankFields() : Collections.<CustomField>emptyList();
    } catch (Exception | LinkageError e) {
      return Collections.emptyList();
    }
  }

  // Keeps only GenericItemType entries and looks up their descriptors. It drops missing and hidden
  // descriptors and those from the plugin key "com.almworks.jira.structure", then converts the
  // rest, dropping incomplete ones. Sorting is by weight ascending, then title: weights 10 and
  // null (taken as Integer.MAX_VALUE) put the weight-10 type first, and equal weights fall back to
  // title order.
  private List<RestGenericItemType> getExternalGenericItemTypes() {
    ExtensionService.StructureItemTypes itemTypes = myExtensionService.getStructureItemTypes();
    return itemTypes.asMap().entrySet().stream()
      .filter(entry -> entry.getValue() instanceof GenericItemType)
      .map(entry -> itemTypes.getItemTypeDescriptor(entry.getKey()))
      .filter(descriptor -> descriptor != null && !descriptor.isHidden() && !"com.almworks.jira.structure".equals(descriptor.getPluginKey()))
      .map(this::createRestGenericItemType)
      .filter(Objects::nonNull)
      .sorted(Comparator.comparing((RestGenericItemType t) -> t.weight).thenComparing(t -> t.title))
      .collect(Collectors.toList());
  }

  // Returns null, after a warning, when title or newItemTitle is null or empty, so the caller's
  // nonNull filter removes that type.
  private RestGenericItemType createRestGenericItemType(ItemTypeDescriptor desc) {
    String title = desc.getTitle();
    String newItemTitle = desc.getNewItemTitle();
    // A missing weight becomes Integer.MAX_VALUE so such types sort after all weighted ones.
    int weight = desc.getWeight() == null ? Integer.MAX_VALUE : desc.getWeight();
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

  // Null means no global error; an inconsistent index yields a message localized for the current
  // user.
  private String checkGlobalErrors() {
    if (!myIndexConsistencyChecker.isConsistent())
      return StructureUtil.getTextInCurrentUserLocale("sw.widget.ph.global-error.inconsistent-index");
    return null;
  }

  // Returns an empty list, not null, when neither Tempo component is available; timesheets come
  // before planning when both are.
  private List<String> getEnabledPlugins() {
    final ArrayList<String> enabledPlugins = new ArrayList<>();
    if (myTempoIntegration.isTimesheetsPluginAvailable()) enabledPlugins.add("is.origo.jira.tempo-plugin");
    if (myTempoIntegration.isPlanningAPIPluginAvailable()) enabledPlugins.add("com.tempoplugin.tempo-plan-core");
    return enabledPlugins;
  }

  // The user may be null for an anonymous call; BoardIssueLinkActionOption picks the option, and
  // its action is the response body.
  @GET
  @Path("/issueLinkAction")
  @AnonymousAllowed
  public Response getBoardIssueLinkAction() {
    ApplicationUser user = StructureAuth.getUser();
    BoardIssueLinkActionOption option = BoardIssueLinkActionOption.getOptionForUser(user, myHelper);
    return ok(option.getAction());
  }

  // Null instead of an empty map when no feature flag is on.
  private Map<String, Object> getFeatures() {
    Map<String, Object> features = new HashMap<>();
    if (myAltInitialValues) {
      features.put("altInitialValuesInDialog", true);
    }
    return features.isEmpty() ? null : features;
  }

  // Date and date-time formats come from Jira application properties, falling back to their
  // defaults when unset.
  private Map<String, Object> getJiraDateTimeFormats() {
    Map<String, Object> formats = new HashMap<>();
    ApplicationProperties props = ComponentAccessor.getApplicationProperties();
    formats.put("dateFormat", props.getDefaultBackedString("jira.lf.date.dmy"));
    formats.put("dateTimeFormat", props.getDefaultBackedString("jira.lf.date.time"));
    formats.put("datePickerJavascriptFormat", props.getDefaultBackedString("jira.date.picker.javascript.format"));
    formats.put("datePickerJavaFormat", props.getDefaultBackedString("jira.date.picker.java.format"));
    // Uses the requesting user's locale from the helper, so the first day of the week follows that
    // locale.
    Calendar calendar = Calendar.getInstance(myHelper.getLocale());
    // Calendar numbers days from 1 (Sunday); the widget gets a zero-based index
    formats.put("firstDayOfWeek", calendar.getFirstDayOfWeek() - 1);
    return formats;
  }

  // Takes the preferred action as a plain-text body. Signed-in users get it stored and a 204
  // response, anonymous callers get 400, and exceptions from storing propagate to the REST layer.
  @POST
  @Consumes(MediaType.TEXT_PLAIN)
  @Path("/issueLinkAction")
  @AnonymousAllowed
  public Response setBoardIssueLinkAction(String preferredAction) throws AtlassianCoreException, StructureException {
    ApplicationUser user = StructureAuth.getUser();
    if (user != null) {
      BoardIssueLinkActionOption.setOptionForUser(user, myHelper, preferredAction);
      return noContent();
    }
    return error(Response.Status.BAD_REQUEST, "cannot set issue link action for anonymous user");
  }
}
