/*
 * Supplies Jira users as options for a picker: each user is identified by key, named by user name,
 * labeled through Util.userLabel and shown with an avatar URL. The constructor decides once, for
 * the viewing user, whether email addresses may be shown, and that flag drives both labels and
 * whether search may match email. Free-text search goes to UserSearchService with limits taken
 * from the source spec and then through the optional filter. Suggestions come from the viewing
 * user's recent history, and selection needs the global user-picker permission.
 */
package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.RecentsSearchService;
import com.almworks.jira.structure.optionsource.SearchableOptionSource;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.util.UserManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserOptionSource extends AbstractOptionSource<ApplicationUser> implements SearchableOptionSource<ApplicationUser> {
  @NotNull
  private final UserManager myUserManager;
  @NotNull
  private final UserSearchService myUserSearchService;
  @NotNull
  private final RecentsSearchService myRecentsSearchService;
  @NotNull
  private final GlobalPermissionManager myGlobalPermissionManager;
  @Nullable
  private final ApplicationUser myUser;
  private final boolean myCanShowEmail;

  public UserOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<ApplicationUser>> collectionSupplier,
    @Nullable Predicate<ApplicationUser> filter,
    @NotNull UserManager userManager, @NotNull UserSearchService userSearchService, @NotNull RecentsSearchService recentsSearchService,
    @NotNull GlobalPermissionManager globalPermissionManager, @Nullable ApplicationUser user)
  {
    super(sourceSpec, collectionSupplier, filter, null, "s.w.memoDetails.fields.user.hint");
    myUserManager = userManager;
    myUserSearchService = userSearchService;
    myRecentsSearchService = recentsSearchService;
    myGlobalPermissionManager = globalPermissionManager;
    myUser = user;
    // Email visibility is computed once here for the viewing user, so labels and email matching in
    // search stay consistent for this instance's lifetime.
    JiraServiceContext jiraContext = new JiraServiceContextImpl(user);
    myCanShowEmail = myUserSearchService.canShowEmailAddresses(jiraContext);
  }

  @Override
  @NotNull
  public Object getId(@NotNull ApplicationUser option) {
    // Ids are user keys rather than user names; getById resolves them back with getUserByKey, so
    // the two must stay paired.
    return option.getKey();
  }

  @NotNull
  @Override
  public String getName(@NotNull ApplicationUser option) {
    return option.getName();
  }

  @NotNull
  @Override
  public String getLabel(@NotNull ApplicationUser option) {
    return Util.userLabel(option, myCanShowEmail);
  }

  @Nullable
  @Override
  public String getIconURL(@NotNull ApplicationUser option) {
    // this allows to show user picture
    return StructureUtil.getBaseUrl() + "/secure/useravatar?ownerId=" + option.getKey();
  }

  @Override
  public boolean hasIcons() {
    return true; // use user pictures for icons
  }

  @Nullable
  @Override
  public ApplicationUser getById(@NotNull Object id) {
    // The id is reduced to one string before lookup, and the result goes through the base class's
    // nullIfInvalid, so a found user may still come back as null.
    return nullIfInvalid(myUserManager.getUserByKey(StructureUtil.getSingleString(id)));
  }

  @Nullable
  @Override
  public ApplicationUser getByName(@NotNull String name) {
    return nullIfInvalid(myUserManager.getUserByName(name));
  }

  @NotNull
  @Override
  public Comparator<ApplicationUser> getComparator() {
    // Users are ordered by display name only, so two users with the same display name compare as
    // equal.
    return Comparator.comparing(ApplicationUser::getDisplayName);
  }

  @Override
  protected boolean runAdditionalValidation(ApplicationUser option) {
    // This source adds no checks of its own, so every user passes here.
    return true;
  }

  @NotNull
  @Override
  public Stream<ApplicationUser> search(@NotNull String query, long limit) {
    // Inactive users are included unless the spec sets the "excludeInactive" filter.
    boolean includeInactive = !mySourceSpec.isFiltered("excludeInactive");
    // A project id in the spec narrows the search to that one project; without it, no project
    // filter is applied.
    Set<Long> projectIds = mySourceSpec.getProjectId() == null ? null : Collections.singleton(mySourceSpec.getProjectId());
    // An empty query is allowed, so an empty string lists users up to the limit; results are
    // unsorted, permission checks are skipped, and email is matched only if the viewer may see
    // emails.
    UserSearchParams params = UserSearchParams.builder((int)limit)
      .allowEmptyQuery(true)
      .includeInactive(includeInactive)
      .canMatchEmail(myCanShowEmail)
      .filterByProjectIds(projectIds)
      .sorted(false)
      .ignorePermissionCheck(true)
      .build();
    Stream<ApplicationUser> stream = myUserSearchService.findUsers(query, params).stream();
    // The filter runs after the service has applied the limit, so fewer than limit users may be
    // returned.
    if (myFilter != null) stream = stream.filter(myFilter);
    return stream;
  }

  @NotNull
  @Override
  public Collection<ApplicationUser> getSuggestions() {
    // With "checkAssignable" the viewer comes first, then recent assignees, then recently used
    // users, deduplicated in that order, with keys that don't resolve to a valid user dropped; for
    // example viewer "a", assignees {a, b} and used {b, c} give a, b, c.
    if(mySourceSpec.isFiltered("checkAssignable")) {
      return Arrays
        .asList(myUser == null ? Collections.<String>emptySet() : Collections.singleton(myUser.getKey()),
                myRecentsSearchService.getRecents(UserHistoryItem.ASSIGNEE, myUser),
                myRecentsSearchService.getRecents(UserHistoryItem.USED_USER, myUser)).stream()
        .flatMap(Set::stream)
        .distinct()
        .map(key -> nullIfInvalid(myUserManager.getUserByKey(key)))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    } else {
      // Otherwise only recently used users are suggested, each key resolved through the same
      // validated lookup.
      return myRecentsSearchService.getRecents(UserHistoryItem.USED_USER, myUser, key ->
        nullIfInvalid(myUserManager.getUserByKey(key)));
    }
  }

  @Override
  public boolean isSelectable() {
    // myUser may be null, in which case the permission manager decides for an anonymous user.
    return myGlobalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, myUser);
  }

  @Override
  public boolean isSearchable() {
    return true;
  }

}
