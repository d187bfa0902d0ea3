/*
 * Serves the form that creates or edits a structure's settings: name, description, permission
 * rules, owner, favorite flag, generation time limit, manual adjustments and whether the
 * description is shown. A request without confirm loads the structure, copies its values into
 * fields through readStructureData and renders the input view. A confirmed request arrives with
 * those fields filled by the setters; it checks XSRF, validates the name, writes the fields onto
 * the structure, saves it, and then stores per-structure properties keyed by its id. Id 0 means a
 * new structure, which loadStructure creates instead of fetching. Permission rules travel to and
 * from the form as a JSON list of encoded rule strings.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.util.JsonUtil;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.RenderHelper;
import com.almworks.jira.structure.util.StructureNameValidator;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Iterables;
import com.opensymphony.util.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class EditStructure extends ManageSelectedStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(EditStructure.class);

  private final StructureFavoriteManager myFavoriteManager;
  private final StructureSyncManager mySyncManager;
  private final StructureRecentsManager myRecentsManager;
  private final GenerationManager myGenerationManager;
  private final ManualAdjustmentService myManualAdjustmentService;
  private final RenderHelper myRenderHelper;
  private final StructurePropertyService myStructurePropertyService;

  // Filled from the request: false means render the form with stored values, true means apply the
  // submitted values.
  private boolean myConfirm;
  // JSON array of encoded permission rules exchanged with the form; decodePermissions turns it
  // back into rules on submit.
  private String myPermissions = "";
  // User name of the requested owner; an empty or unknown name leaves the owner unchanged.
  private String myNewOwner = "";
  private boolean myFavorite;
  private boolean myEditRequiresParentPermission = false;
  private boolean myJustCopied = false;
  private boolean myJustCloned = false;
  private boolean mySyncCopyError = false;
  private int myIssueCloneErrors = 0;
  // Filled from the generation manager when the form is shown, and written back on submit only if
  // it differs from the stored value.
  private long myGenerationTimeLimit;
  private boolean myAllowManualAdjustments;
  // JSON object mapping user keys to display names for users named in permission rules, so the
  // form can label them.
  private String myPermissionsUsers = "";
  private boolean myDescriptionShown = false;

  public EditStructure(StructureManager structureManager, StructurePluginHelper helper, ProjectManager projectManager,
    ProjectRoleManager projectRoleManager, StructureFavoriteManager favoriteManager,
    StructureSyncManager syncManager, StructureRecentsManager recentsManager,
    GenerationManager generationManager, ManualAdjustmentService manualAdjustmentService, RenderHelper renderHelper,
    StructurePropertyService structurePropertyService)
  {
    super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
    myFavoriteManager = favoriteManager;
    mySyncManager = syncManager;
    myRecentsManager = recentsManager;
    myGenerationManager = generationManager;
    myManualAdjustmentService = manualAdjustmentService;
    myRenderHelper = renderHelper;
    myStructurePropertyService = structurePropertyService;
  }

  // Control flow: anonymous users go to login, then access is checked and the structure loaded or
  // created. Without confirm the form is shown; with confirm the changes are saved and the user is
  // redirected.
  protected String action() throws ResultException {
    if (!isLoggedIn()) return "login";
    requireStructureAccessible();
    initAction();
    if (!isConfirm()) {
      readStructureData();
      return INPUT;
    }
    // XSRF is checked only on the confirmed branch, because only that branch changes anything.
    requireXsrfChecked();
    updateStructure();
    // Runs after updateStructure so that a just-created structure already has the id used in the
    // board URL.
    maybeOpenStructure();
    return getRedirect();
  }

  private void maybeOpenStructure() {
    // A non-empty openStructure parameter replaces the return URL with the structure board for
    // this structure.
    if (!StringUtils.isEmpty(getString("openStructure")) && myStructure != null) {
      setDefaultReturnUrl("/secure/StructureBoard.jspa?s=" + myStructure.getId());
    }
  }

  // Any StructureException from validation, writing or saving becomes an "error" result carrying a
  // localized message. Nothing after the failing step runs, so properties and recents are not
  // touched.
  private void updateStructure() throws ResultException {
    try {
      validate();
      writeStructureData();
      // The structure is saved before its properties are written; the id used for those properties
      // is read only after this call.
      myStructure.saveChanges();
      long id = myStructure.getId();
      // Favorite, time limit, manual adjustments and description visibility are stored apart from
      // the structure itself, keyed by its id.
      writeStructureProperties(id);
      myRecentsManager.markStructureRecent(StructureAuth.getUser(), id);
    } catch (StructureException e) {
      throw new ResultException("error", getUserText(e));
    }
  }

  // A missing or inaccessible structure gets its own message. Every other error is wrapped in the
  // generic edit error with its message localized for the current user.
  private String getUserText(StructureException e) {
    if (e.getError() == StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE)
      return getText("s.manage.perm.error.nostructure", e.getStructure());
    else
      return getText("s.manage.edit.error", e.getLocalizedMessage(myHelper.getUser()));
  }

  @Override
  protected void doValidation() {
    // The first display of the form has no submitted name yet, so validation runs only on submit.
    if (!isConfirm()) {
      return;
    }

    // Errors are reported against the "name" field through addError, with messages resolved
    // through getText.
    StructureNameValidator.validate(myName, "name", (fieldKey, message) -> addError(fieldKey, message),
      (key, parameters) -> getText(key, parameters));
  }

  // Besides the base fields, the permission rules are encoded twice: once as the rule list and
  // once as the user-name lookup.
  @Override
  protected void readStructureData() {
    super.readStructureData();
    myPermissions = encodePermissions(myStructure.getPermissions());
    myPermissionsUsers = encodeUsers(myStructure.getPermissions());
    myEditRequiresParentPermission = myStructure.isEditRequiresParentIssuePermission();

    // A new structure takes defaults: it is marked favorite, uses the global time limit (null
    // spec) and the new-structure manual-adjustment setting, and keeps myDescriptionShown false.
    if (isNew()) {
      myFavorite = true;
      myGenerationTimeLimit = myGenerationManager.getGenerationTimeLimit(null);
      myAllowManualAdjustments = myManualAdjustmentService.isEnabledForNewStructure();
    } else {
      myFavorite = myFavoriteManager.isFavorite(myStructureId, StructureAuth.getUser());
      myGenerationTimeLimit = myGenerationManager.getGenerationTimeLimit(ForestSpec.structure(myStructureId));
      myAllowManualAdjustments = myManualAdjustmentService.isEnabledForStructure(myStructureId);
      // A missing showDescription property gives null, and Boolean.parseBoolean(null) is false.
      myDescriptionShown = Boolean.parseBoolean(myStructurePropertyService.getString(myStructureId, "showDescription", null));
    }
  }

  // decodePermissions can throw ResultException here, which aborts the edit before saveChanges is
  // reached.
  private void writeStructureData() throws ResultException {
    myStructure.setName(Util.ntrim(myName));
    myStructure.setDescription(Util.ntrim(myDescription));
    myStructure.setPermissions(decodePermissions(myPermissions));
    myStructure.setEditRequiresParentIssuePermission(myEditRequiresParentPermission);
    // The owner field from the form is ignored unless the current user may manage the owner.
    if (canManageOwner()) {
      changeStructureOwner(myNewOwner);
    }
  }

  private void changeStructureOwner(String userName) {
    ApplicationUser owner = getUser(userName);
    String newKey = StructureUtil.getUserKey(owner);
    String oldKey = StructureUtil.getUserKey(myStructure.getOwner());
    // setOwner is called only for a resolved user whose key differs from the current owner's.
    // Resubmitting the same owner, or giving a blank or unknown name, changes nothing.
    if (owner != null && !Objects.equals(newKey, oldKey)) {
      myStructure.setOwner(owner);
    }
  }

  // Empty or null names short-circuit to null without a user lookup.
  private ApplicationUser getUser(String userName) {
    if (userName == null || userName.isEmpty()) {
      return null;
    }
    return myHelper.getUserManager().getUserByName(userName);
  }

  private String encodeUsers(List<PermissionRule> permissions) {
    // Only SetLevel rules whose subject is a JIRA user contribute. distinct() is needed because
    // Collectors.toMap throws on duplicate keys, and one user can appear in several rules. Users
    // that no longer resolve map to "" rather than null, which toMap would reject.
    Map<String, String> users = permissions.stream()
      .filter(PermissionRule.SetLevel.class::isInstance)
      .map(PermissionRule.SetLevel.class::cast)
      .map(PermissionRule.SetLevel::getSubject)
      .filter(PermissionSubject.JiraUser.class::isInstance)
      .map(PermissionSubject.JiraUser.class::cast)
      .map(PermissionSubject.JiraUser::getUserKey)
      .distinct()
      .collect(Collectors.toMap(userKey -> userKey, this::getUserDisplayNameByKey));
    return StructureUtil.toJson(users);
  }

  private String getUserDisplayNameByKey(String userKey) {
    ApplicationUser user = StructureUtil.getUserByKey(userKey);
    return user == null ? "" : user.getDisplayName();
  }

  // The favorite flag, manual adjustments and description visibility are written every time. The
  // time limit is written only when it changed, and that change is logged at warn level with the
  // user key, or <anonymous>.
  private void writeStructureProperties(long id) {
    ApplicationUser user = StructureAuth.getUser();
    myFavoriteManager.setFavorite(id, user, myFavorite);
    ForestSpec spec = ForestSpec.structure(id);
    long oldGenerationTimeLimit = myGenerationManager.getGenerationTimeLimit(spec);
    if (oldGenerationTimeLimit != myGenerationTimeLimit) {
      myGenerationManager.setGenerationTimeLimit(spec, myGenerationTimeLimit);
      logger.warn("user {} changed generation time limit for structure {} to {} seconds",
        user == null ? "<anonymous>" : user.getKey(), id, myGenerationTimeLimit);
    }
    // The description flag is stored as the string "true" or "false", matching the parseBoolean
    // read in readStructureData.
    myManualAdjustmentService.setEnabledForStructure(id, myAllowManualAdjustments);
    myStructurePropertyService.setValue(id, "showDescription", String.valueOf(myDescriptionShown));
  }

  @Override
  protected void initAction() throws ResultException {
    // An explicit return parameter wins; otherwise the user returns to structure management.
    // Unlike the base version, id 0 is not rejected here, because it means "new".
    final String returnUrl = getString("return");
    if(returnUrl != null) {
      setDefaultReturnUrl(returnUrl);
    }
    else {
      setManageStructureAsReturnUrl();
    }
    loadStructure();
  }

  @Override
  protected void loadStructure() throws ResultException {
    // Creation needs the create permission. A new structure is created unsaved and owned by the
    // current user when one is logged in.
    if (isNew()) {
      if (!isAllowedToCreateNewStructures()) {
        throw new ResultException("error", getText("s.manage.create.noaccess"));
      }
      myStructure = myStructureManager.createStructure();
      ApplicationUser user = myHelper.getUser();
      if (user != null) {
        myStructure.setOwner(user);
      }
    } else {
      // Existing structures go through the base lookup, which requires ADMIN level on the
      // structure.
      super.loadStructure();
    }
  }

  public boolean isConfirm() {
    return myConfirm;
  }

  public void setConfirm(boolean confirm) {
    myConfirm = confirm;
  }

  public void setName(String name) {
    myName = name;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  public boolean isEditRequiresParentPermission() {
    return myEditRequiresParentPermission;
  }

  public void setEditRequiresParentPermission(boolean editRequiresParentPermission) {
    myEditRequiresParentPermission = editRequiresParentPermission;
  }

  // 0 is the id of a structure that has not been created yet; the form sends it when creating.
  public boolean isNew() {
    return myStructureId == 0;
  }

  public String getNewOwner() {
    return myNewOwner;
  }

  public void setNewOwner(String newOwner) {
    myNewOwner = newOwner;
  }

  public boolean hasUserPickerPermission() {
    // 27 is the legacy id of the user picker global permission
    return  hasPermission(27);
  }


  // Each rule becomes its encoded string, and the strings are wrapped in a JSON array, the same
  // shape decodePermissions reads.
  private String encodePermissions(List<PermissionRule> permissions) {
    List<String> encodedPermissions = permissions.stream().map(PermissionRule::toEncodedString).collect(Collectors.toList());
    return JsonUtil.toJson(encodedPermissions);
  }

  // A null or empty string, or an empty JSON array, yields no rules, so the structure's rules are
  // cleared. One unparseable entry fails the whole submission rather than saving a partial list.
  private List<PermissionRule> decodePermissions(String s) throws ResultException {
    if (s == null || s.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> encodedValues = JsonUtil.fromJson(s, new TypeReference<List<String>>() {});
    if (encodedValues == null || encodedValues.isEmpty()) {
      return Collections.emptyList();
    }
    List<PermissionRule> rules = new ArrayList<>();
    for (String encoded : encodedValues) {
      try {
        rules.add(PermissionRule.fromEncodedString(encoded));
      } catch (ParseException e) {
        logger.warn("cannot parse structure permissions rule {}", encoded);
        throw new ResultException("error", getText("s.manage.perm.error", e.getMessage()));
      }
    }
    return rules;
  }

  // The returned text is marked HTML-safe, so user names are HTML-encoded here before output.
  @HtmlSafe
  public String formatOwner() {
    // For a user owner that the viewer may not see, a generic "someone" label is shown instead of
    // the name. A user key that no longer resolves gives an empty string.
    if (myOwner instanceof PermissionSubject.JiraUser) {
      String userKey = ((PermissionSubject.JiraUser) myOwner).getUserKey();
      if (!canSeeUser(userKey)) {
        return myHelper.getI18n().getText("s.manage.user.someone");
      }
      ApplicationUser user = StructureUtil.getUserByKey(userKey);
      String userName = user == null ? null : user.getName();
      return (userName == null || userName.length() == 0) ? "" : TextUtils.htmlEncode(userName);
    }
    return getSubjectTextHtml(myOwner);
  }

  // Lists structures the current user administers that may be chosen for inheritance. When editing
  // an existing structure, candidates that are this structure or that lead back to it are removed.
  public List<StructureInfo> getInheritableStructures() {
    List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.ADMIN);
    List<Structure> r = new ArrayList<>(structures);
    if(!isNew()) {
      // eliminate structures that reference this structure, to avoid circular dependencies
      WritableLongSet visited = new LongOpenHashSet();
      // For each candidate, visited is reset to just this structure's id. Example: editing 5, with
      // candidate 7 applying 9 and 9 applying 5, gives visited {5,7,9}; adding 5 again fails, so 7
      // is removed. Candidate 5 itself fails at once.
      for (Iterator<Structure> ii = r.iterator(); ii.hasNext();) {
        Structure s = ii.next();
        visited.clear();
        visited.add(myStructureId);
        if(isInheritanceCycle(s, visited)) {
          ii.remove();
        }
      }
    }
    return r.stream().map(StructureInfo::new).collect(Collectors.toList());
  }

  public int getSynchronizersCount() {
    return mySyncManager.getInstalledSynchronizersForStructure(myStructureId).size();
  }

  // Depth-first walk over ApplyStructure rules. visited holds the ids on the current path, and a
  // failed include is treated as the id already being on it. Structures that cannot be fetched are
  // skipped, not counted as cycles.
  private boolean isInheritanceCycle(Structure s, WritableLongSet visited) {
    if (!visited.include(s.getId())) {
      return true; // cycle detected
    }
    for (PermissionRule permission : Iterables.filter(s.getPermissions(), PermissionRule.ApplyStructure.class)) {
      Long id = ((PermissionRule.ApplyStructure) permission).getStructureId();
      try {
        Structure structure = myStructureManager.getStructure(id, null);
        if (isInheritanceCycle(structure, visited)) return true;
      } catch (StructureException ignored) {}
    }
    // Removing the id on the way back keeps visited to the current path. Two branches reaching the
    // same structure therefore do not count as a cycle.
    visited.remove(s.getId());
    return false;
  }

  @Override
  public StructurePluginHelper getHelper() {
    return myHelper;
  }

  // Levels offered in the permission editor, from lowest to highest.
  public List<PermissionLevel> getLevels() {
    return Arrays.asList(PermissionLevel.VIEW, PermissionLevel.EDIT, PermissionLevel.AUTOMATE, PermissionLevel.ADMIN);
  }

  public String getPermissions() {
    return myPermissions;
  }

  public void setPermissions(String permissions) {
    myPermissions = permissions;
  }

  public boolean isJustCopied() {
    return myJustCopied;
  }

  public void setJustCopied(boolean justCopied) {
    myJustCopied = justCopied;
  }

  public boolean isJustCloned() {
    return myJustCloned;
  }

  public void setJustCloned(boolean justCloned) {
    myJustCloned = justCloned;
  }

  public boolean isFavorite() {
    return myFavorite;
  }

  public void setFavorite(boolean favorite) {
    myFavorite = favorite;
  }

  public boolean isSyncCopyError() {
    return mySyncCopyError;
  }

  public void setSyncCopyError(boolean syncCopyError) {
    mySyncCopyError = syncCopyError;
  }

  public int getIssueCloneErrors() {
    return myIssueCloneErrors;
  }

  public void setIssueCloneErrors(int issueCloneErrors) {
    myIssueCloneErrors = issueCloneErrors;
  }

  public long getGenerationTimeLimit() {
    return myGenerationTimeLimit;
  }

  public long getGenerationTimeHardLimit() {
    return myGenerationManager.getGenerationTimeHardLimit();
  }

  public void setGenerationTimeLimit(long generationTimeLimit) {
    myGenerationTimeLimit = generationTimeLimit;
  }

  public long getGenerationTimeMinimumLimit() {
    return GenerationManager.MINIMAL_GENERATION_TIME_LIMIT;
  }

  public boolean isManualAdjustmentServiceEnabled() {
    return myManualAdjustmentService.isEnabled();
  }

  public boolean isAllowManualAdjustments() {
    return myAllowManualAdjustments;
  }

  public void setAllowManualAdjustments(boolean allowManualAdjustments) {
    myAllowManualAdjustments = allowManualAdjustments;
  }

  public String getPermissionsUsers() {
    return myPermissionsUsers;
  }

  public void setPermissionsUsers(String permissionsUsers) {
    myPermissionsUsers = permissionsUsers;
  }

  public boolean isDescriptionShown() {
    return myDescriptionShown;
  }

  public void setDescriptionShown(boolean descriptionShown) {
    myDescriptionShown = descriptionShown;
  }

  public RenderHelper getRenderHelper() {
    return myRenderHelper;
  }

  // Evaluates as isAdmin() OR (user-picker permission AND (ADMIN on this structure OR being its
  // owner)), since && binds tighter than ||.
  public boolean canManageOwner() {
    return isAdmin() ||
      myHelper.hasPermission(GlobalPermissionKey.USER_PICKER, myHelper.getUser()) &&
      (myStructureManager.getStructurePermission(myStructureId).includes(PermissionLevel.ADMIN) || Objects.equals(
        myStructure.getOwner(), myHelper.getUser()));
  }

  public List<Project> getProjectsForCurrentUser() {
    return myHelper.getProjectsForCurrentUser();
  }

  public List<ProjectRole> getAvailableRoles() {
    return myHelper.getAvailableRoles();
  }
}
