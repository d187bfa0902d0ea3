/*
 * Reaches the agile sprint service of the host plugin through reflection and exposes its sprint
 * lookups and issue moves as plain Sprint values. doResolve fetches the service module and
 * resolveState pulls the manager, issue service and feature service out of its fields, looks up
 * Method handles by name and parameter types, and picks one of two State subclasses by the user
 * type the API takes and by whether a single move method exists. Every public wrapper method is
 * synchronized, asks resolve() for the state and answers null, an empty collection or false when
 * there is none. Foreign sprint objects are read through their getters and rebuilt as Sprint, with
 * Joda dates turned into ZonedDateTime.
 */
package com.almworks.structure.commons.agile;

import com.almworks.jira.structure.agile.Sprint;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.agile.Sprint.State.ACTIVE;
import static com.almworks.jira.structure.agile.Sprint.State.CLOSED;
import static com.almworks.jira.structure.agile.Sprint.State.FUTURE;
import static com.almworks.structure.commons.agile.GreenHopperHacks.getGHModule;
import static com.almworks.structure.commons.agile.GreenHopperHacks.getMethod;
import static com.almworks.structure.commons.util.CommonHacks.callMethod;
import static com.almworks.structure.commons.util.CommonHacks.getField;
import static com.almworks.structure.commons.util.CommonUtil.cast;
import static java.lang.Boolean.TRUE;

/**
 * Wrapper whose resolved state is a State built by resolveState; callers never touch the reflected
 * service objects directly.
 */
public class SprintServicesWrapper extends GhServiceWrapper<SprintServicesWrapper.State> {
  private static final Logger logger = LoggerFactory.getLogger(SprintServicesWrapper.class);

  /**
   * Key under which getGHModule looks up the sprint service instance.
   */
  private static final String SPRINT_SERVICE_MODULE_KEY = "greenhopper-sprint-service";
  /**
   * Fully qualified names of the service's own types; they are loaded through the service's class
   * loader by SprintApiClasses so the lookups match the exact types in its method signatures.
   */
  private static final String SPRINT_CLASS_NAME = "com.atlassian.greenhopper.service.sprint.Sprint";
  private static final String RAPID_VIEW_CLASS_NAME = "com.atlassian.greenhopper.model.rapid.RapidView";
  private static final String PAGE_REQUEST_CLASS_NAME = "com.atlassian.greenhopper.service.PageRequest";
  private static final String PAGE_REQUESTS_CLASS_NAME = "com.atlassian.greenhopper.service.PageRequests";
  private static final String SPRINT_QUERY_CLASS_NAME = "com.atlassian.greenhopper.service.sprint.SprintQuery";
  private static final String PAGE_CLASS_NAME = "com.atlassian.greenhopper.service.Page";

  @Override
  protected State doResolve() {
    try {
      final Object sprintService = getGHModule(SPRINT_SERVICE_MODULE_KEY);
      if (sprintService == null) {
        logResolutionProblem("Error obtaining SprintService instance", null);
        return null;
      }

      return resolveState(sprintService);
    } catch (GreenHopperHacks.NullValueException e) {
      logResolutionProblem(e.getMessage(), null);
    } catch (InvocationTargetException e) {
      logResolutionProblem(e.getMessage(), e.getCause());
    }

    return null;
  }

  @Nullable
  public synchronized Sprint getSprint(long id) {
    State state = resolve();
    return state == null ? null : state.getSprint(id);
  }

  @Nullable
  public synchronized Sprint getSprint(ApplicationUser user, long id) {
    State state = resolve();
    return state == null ? null : state.getSprint(user, id);
  }

  @NotNull
  public synchronized List<Sprint> getSprints(ApplicationUser user, Object rapidView) {
    State state = resolve();
    if (state == null) return Collections.emptyList();
    return state.getSprints(user, rapidView);
  }

  @NotNull
  public synchronized List<Sprint> findActiveSprintsByName(ApplicationUser user, String searchQuery) {
    State state = resolve();
    if (state == null) return Collections.emptyList();
    return state.findSprintsByName(user, searchQuery, true);
  }

  @NotNull
  public synchronized Collection<Sprint> convertSprints(Object sprints) {
    if (sprints instanceof Collection) {
      State state = resolve();
      if (state != null) {
        Collection c = (Collection) sprints;
        final List<Sprint> result = new ArrayList<>(c.size());
        for (Object o : c) {
          final Sprint sprint = state.convertSprint(o);
          if (sprint != null) {
            result.add(sprint);
          }
        }
        return result;
      }
    }
    return Collections.emptySet();
  }

  public synchronized boolean canChangeSprints() {
    State state = resolve();
    return state != null && state.canChangeSprints();
  }

  /**
   * A null from means the issues are only added to the target sprint, as the abstract State method
   * documents.
   */
  public synchronized boolean moveIssuesToSprint(ApplicationUser user, @Nullable Sprint from, @NotNull Sprint to, Collection<Issue> issues) {
    State state = resolve();
    return state != null && state.moveIssuesToSprint(user, from, to, issues);
  }

  public synchronized boolean removeIssuesFromSprint(ApplicationUser user, @NotNull Sprint sprint, Collection<Issue> issues) {
    State state = resolve();
    return state != null && state.removeIssuesFromSprint(user, sprint, issues);
  }

  public synchronized boolean isRelevantSprintsEnabled() {
    State state = resolve();
    return state != null && state.isRelevantSprintsEnabled();
  }

  @Nullable
  State resolveState(final Object sprintService) {
    final Object sprintManager;
    try {
      // sprintManager and sprintIssueService are mandatory and abort resolution on failure, while
      // the feature service below is optional and only disables isRelevantSprintsEnabled.
      sprintManager = getField(sprintService, "sprintManager");
    } catch (LinkageError | Exception e) {
      logResolutionProblem("Failed to extract SprintManager", e);
      return null;
    }
    final Object sprintIssueService;
    try {
      sprintIssueService = getField(sprintService, "sprintIssueService");
    } catch (LinkageError | Exception e) {
      logResolutionProblem("Failed to extract SprintIssueService", e);
      return null;
    }
    Object jiraSoftwareFeatureService;
    try {
      jiraSoftwareFeatureService = getField(sprintService, "jiraSoftwareFeatureService");
    } catch (LinkageError | Exception e) {
      logResolutionProblem("Failed to extract JiraSoftwareFeatureService", e);
      jiraSoftwareFeatureService = null;
    }

    final Method getSprintById;
    try {
      // The id-only lookup on the manager is mandatory: without it resolution returns null.
      getSprintById = getMethod(sprintManager, "getSprint", long.class);
    } catch (InvocationTargetException e) {
      logResolutionProblem(e.getMessage(), e.getCause());
      return null;
    }

    // Tries the User-based getSprint first and falls back to ApplicationUser; both errors are
    // logged only when neither signature exists.
    Class<?> userClass = User.class;
    Method getSprint;
    try {
      getSprint = getMethod(sprintService, "getSprint", userClass, Long.class);
    } catch (InvocationTargetException e1) {
      userClass = ApplicationUser.class;
      try {
        getSprint = getMethod(sprintService, "getSprint", userClass, Long.class);
      } catch (InvocationTargetException e2) {
        logResolutionProblem(e1.getMessage(), e1.getCause());
        logResolutionProblem(e2.getMessage(), e2.getCause());
        return null;
      }
    }

    Method getSprints = null;
    // Invalid classes leave getSprints null but resolution continues, whereas a failed lookup with
    // valid classes aborts it entirely.
    SprintApiClasses classes = new SprintApiClasses(sprintService);
    if (classes.isValid()) {
      try {
        final Class<?>[] parameterClasses =
            { userClass, classes.rapidViewClass, classes.pageRequestClass, classes.sprintQueryClass };
        getSprints = getMethod(sprintService, "getSprints", parameterClasses);
      } catch (InvocationTargetException e) {
        logResolutionProblem(e.getMessage(), e.getCause());
        return null;
      }
    } else {
      logResolutionProblem("Cannot get classes for resolving getSprints method", null);
    }

    Method findSprintsByName = null;
    try {
      final Class<?>[] parameterClasses =
          { userClass, String.class, int.class, boolean.class };
      // Its signature is user, query text, an int limit and a boolean flag; a missing method
      // aborts resolution.
      findSprintsByName = getMethod(sprintService, "findSprintsByName", parameterClasses);
    } catch (InvocationTargetException e) {
      logResolutionProblem(e.getMessage(), e.getCause());
      return null;
    }

    Method removeIssuesFromSprint = null;
    Method addIssuesToSprint = null;
    Method moveIssuesToSprint = null;
    // Without the Sprint type none of the three issue methods can be resolved, so both states then
    // report canChangeSprints as false.
    if (classes.sprintClass != null) {
      final Class[] parameterTypes = { userClass, classes.sprintClass, Collection.class };
      try {
        // A failure here is only logged; resolution still succeeds with removal disabled.
        removeIssuesFromSprint = getMethod(sprintIssueService, "removeIssuesFromSprint", parameterTypes);
      } catch (InvocationTargetException e) {
        logResolutionProblem(e.getMessage(), e.getCause());
      }

      try {
        // addIssuesToSprint is looked up only when moveIssuesToSprint is missing, so at most one
        // of the two ends up non-null.
        moveIssuesToSprint = getMethod(sprintIssueService, "moveIssuesToSprint", parameterTypes);
      } catch (InvocationTargetException e1) {
        try {
          addIssuesToSprint = getMethod(sprintIssueService, "addIssuesToSprint", parameterTypes);
        } catch (InvocationTargetException e2) {
          logResolutionProblem(e1.getMessage(), e1.getCause());
          logResolutionProblem(e2.getMessage(), e2.getCause());
        }
      }
    }

    // A found moveIssuesToSprint or an ApplicationUser signature selects StateGh67, and otherwise
    // StateGh66 is selected. So a lookup failure of the newer method on a User-based service still
    // yields a StateGh66, which then depends on addIssuesToSprint having been found.
    return moveIssuesToSprint == null && userClass == User.class ?
        new StateGh66(sprintService, sprintManager, sprintIssueService, getSprintById, getSprint, getSprints, findSprintsByName, addIssuesToSprint, removeIssuesFromSprint, classes, jiraSoftwareFeatureService) :
        new StateGh67(sprintService, sprintManager, sprintIssueService, getSprintById, getSprint, getSprints, findSprintsByName, moveIssuesToSprint, removeIssuesFromSprint, classes, jiraSoftwareFeatureService);
  }


  /**
   * U is the user type the reflected service accepts; fields left null here match the optional
   * lookups in resolveState, and each method checks the one it needs.
   */
  protected static abstract class State<U> {
    final Object sprintService;
    final Object sprintManager;
    final Object sprintIssueService;
    final Method getSprintById;
    final Method getSprint;
    final Method getSprints;
    final Method findSprintsByName;
    final Method removeIssuesFromSprint;
    final SprintApiClasses classes;
    final Object jiraSoftwareFeatureService;

    State(@NotNull Object sprintService, @NotNull Object sprintManager, @NotNull Object sprintIssueService, @NotNull Method getSprintById,
        @NotNull Method getSprint, @Nullable Method getSprints, @Nullable Method findSprintsByName,
        @Nullable Method removeIssuesFromSprint, @NotNull SprintApiClasses classes, @Nullable Object jiraSoftwareFeatureService) {
      this.sprintService = sprintService;
      this.sprintManager = sprintManager;
      this.sprintIssueService = sprintIssueService;
      this.getSprintById = getSprintById;
      this.getSprint = getSprint;
      this.getSprints = getSprints;
      this.findSprintsByName = findSprintsByName;
      this.removeIssuesFromSprint = removeIssuesFromSprint;
      this.classes = classes;
      this.jiraSoftwareFeatureService = jiraSoftwareFeatureService;
    }

    @Nullable
    public Sprint getSprint(long id) {
      // Invokes the manager's getSprint through getServiceOutcomeValue and converts the foreign
      // sprint it yields.
      return convertSprint(getServiceOutcomeValue(sprintManager, "SprintManager", getSprintById, id));
    }

    @Nullable
    public Sprint getSprint(ApplicationUser user, long id) {
      return convertSprint(getObjSprint(convertUser(user), id));
    }

    /**
     * Returns the service's raw sprint object rather than a Sprint; the issue operations need this
     * raw object as their argument.
     */
    protected Object getObjSprint(U user, Long id) {
      return getServiceOutcomeValue(sprintService, "SprintService", getSprint, user, id);
    }

    @NotNull
    public List<Sprint> findSprintsByName(ApplicationUser user, String searchQuery, boolean excludeCompleted) {
      U u = convertUser(user);
      try {
        // The limit is fixed at 100 and the outcome is treated as a Set. A failed call and a
        // failed cast or conversion are logged separately, and both end in an empty list.
        Object outcome = getServiceOutcomeValue(sprintService, "SprintService", findSprintsByName, u, searchQuery, 100, excludeCompleted);
        try {
          return ((Set<Object>) outcome).stream().map(this::convertSprint).filter(Objects::nonNull).collect(Collectors.toList());
        } catch (Exception e) {
          logger.warn("Cannot extract sprint values", e);
        }
      } catch (Exception e) {
        logger.warn("Cannot get sprints", e);
      }
      return Collections.emptyList();
    }

    @NotNull
    public List<Sprint> getSprints(ApplicationUser user, Object rapidView) {
      // Without the Page type the outcome cannot be checked, so the call is skipped.
      if (classes.pageClass == null) {
        logger.warn("Cannot inquiry sprints, since Page class has not been resolved");
        return Collections.emptyList();
      }
      U u = convertUser(user);
      try {
        // Builds the page request and query arguments by calling the factories named all and
        // noQuery on the loaded classes, passing each class as the target.
        Object allPageRequest = callMethod(classes.pageRequestsClass, classes.pageRequestsClass, "all");
        Object noQuery = callMethod(classes.sprintQueryClass, classes.sprintQueryClass, "noQuery");
        Object outcome = getServiceOutcomeValue(sprintService, "SprintService", getSprints, u, rapidView, allPageRequest, noQuery);
        // A null outcome also lands here, since isInstance is false for null.
        if (!classes.pageClass.isInstance(outcome)) {
          logger.warn("Unexpected result type from Sprint Service: " + (outcome != null ? outcome.getClass() : null));
        } else {
          try {
            Object values = callMethod(outcome, "getValues");
            if (values instanceof List) {
              return ((List<Object>) values).stream().map(this::convertSprint).filter(Objects::nonNull).collect(Collectors.toList());
            } else {
              logger.warn("Unexpected values class extracted from Page: " + values.getClass());
            }
          } catch (Exception e) {
            logger.warn("Cannot extract sprint values", e);
          }
        }
      } catch (Exception e) {
        logger.warn("Cannot get sprints", e);
      }
      return Collections.emptyList();
    }

    abstract U convertUser(ApplicationUser user);

    public boolean removeIssuesFromSprint(ApplicationUser user, Sprint from, Collection<Issue> issues) {
      if (removeIssuesFromSprint == null) return false;
      // The target sprint is fetched as the given user first; if that yields null the service call
      // is skipped and the result is false.
      Object sprint = getObjSprint(convertUser(user), from.getSprintId());
      return sprint != null && GhServiceWrapper.isServiceOutcomeValid(sprintIssueService, "SprintIssueService", removeIssuesFromSprint, convertUser(user), sprint, issues);
    }

    /** Null {@code from} means adding issues to the sprint but not removing */
    abstract boolean moveIssuesToSprint(ApplicationUser user, @Nullable Sprint from, @NotNull Sprint to, Collection<Issue> issues);

    @Nullable
    public Sprint convertSprint(Object sprint) {
      if (sprint == null) return null;
      try {
        // object may be of a different jar classLoader
        Long sprintId = readProperty(sprint, "getId", Long.class);
        Long rapidViewId = readProperty(sprint, "getRapidViewId", Long.class);
        String name = readProperty(sprint, "getName", String.class);
        Long sequence = readProperty(sprint, "getSequence", Long.class);
        Boolean closed = readProperty(sprint, "isClosed", Boolean.class);
        Boolean future = readProperty(sprint, "isFuture", Boolean.class);
        DateTime startDate = readProperty(sprint, "getStartDate", DateTime.class);
        DateTime endDate = readProperty(sprint, "getEndDate", DateTime.class);
        DateTime completeDate = readProperty(sprint, "getCompleteDate", DateTime.class);
        String goal = readProperty(sprint, "getGoal", String.class);
        if (sprintId == null || rapidViewId == null || name == null) return null;
        return new Sprint(rapidViewId, sprintId, name,
            toZonedDateTime(startDate), toZonedDateTime(endDate), toZonedDateTime(completeDate),
            TRUE.equals(closed) ? CLOSED : TRUE.equals(future) ? FUTURE : ACTIVE, sequence == null ? 0L : sequence, goal);
      } catch (Exception | LinkageError e) {
        logger.info("Error converting sprint", e);
        return null;
      }
    }

    /**
     * Invokes the no-argument getter by name and passes the result through cast with the expected
     * type.
     */
    private <T> T readProperty(Object obj, String getter, Class<T> clazz) throws Exception {
      Object o = callMethod(obj, getter);
      return cast(o, clazz);
    }

    abstract boolean canChangeSprints();

    public boolean isRelevantSprintsEnabled() {
      // The feature service field is optional in resolveState, so its absence simply reports the
      // setting as off.
      if (jiraSoftwareFeatureService == null) {
        logger.warn("jiraSoftwareFeatureService is not available in Jira < 8.11");
        return false;
      }

      try {
        // Reads the setting from the propertyDao field of the feature service; only a Boolean TRUE
        // counts as enabled, so a null result means false.
        Object propertyDao = getField(jiraSoftwareFeatureService, "propertyDao");
        final Object isEnabled = callMethod(propertyDao, "getBooleanProperty",
            String.class, "gh.configuration.sprint.picker.per.project");
        return TRUE.equals(isEnabled);
      } catch (Exception | LinkageError e) {
        logger.warn("Failed to get relevant sprints setting", e);
        return false;
      }
    }
  }

  @Nullable
  private static ZonedDateTime toZonedDateTime(@Nullable DateTime date) {
    if (date == null) return null;

    final Instant instant = Instant.ofEpochMilli(date.getMillis());
    final ZoneId timeZone = date.getZone().toTimeZone().toZoneId();
    return ZonedDateTime.ofInstant(instant, timeZone);
  }


  /**
   * State for the User-based API, where a move is carried out as a removal followed by an
   * addition.
   */
  protected static class StateGh66 extends State<User> {
    final Method myAddIssuesToSprint;

    StateGh66(@NotNull Object sprintService, @NotNull Object sprintManager, @NotNull Object sprintIssueService,
        @NotNull Method getSprintById, @NotNull Method getSprint, @Nullable Method getSprints, @Nullable Method findSprintsByName,
        @Nullable Method addIssuesToSprint,
        @Nullable Method removeIssuesFromSprint, @NotNull SprintApiClasses classes, @Nullable Object jiraSoftwareFeatureService) {
      super(sprintService, sprintManager, sprintIssueService, getSprintById, getSprint, getSprints, findSprintsByName, removeIssuesFromSprint, classes, jiraSoftwareFeatureService);
      myAddIssuesToSprint = addIssuesToSprint;
    }

    @Override
    User convertUser(ApplicationUser user) {
      // Unwraps the directory user; a null user would throw here.
      return user.getDirectoryUser();
    }

    protected boolean addIssuesToSprint(ApplicationUser user, @NotNull Sprint to, Collection<Issue> issues) {
      if (myAddIssuesToSprint == null) return false;
      Object sprint = getObjSprint(convertUser(user), to.getSprintId());
      // convertUser is applied again for the service call, so the user is converted twice per
      // operation.
      return sprint != null && GhServiceWrapper.isServiceOutcomeValid(sprintIssueService, "SprintIssueService", myAddIssuesToSprint, convertUser(user), sprint, issues);
    }

    @Override
    public boolean moveIssuesToSprint(ApplicationUser user, @Nullable Sprint from, @NotNull Sprint to, Collection<Issue> issues) {
      // Removal runs first; if it fails, the addition is never attempted and false is returned.
      if (from != null && !removeIssuesFromSprint(user, from, issues)) return false;
      return addIssuesToSprint(user, to, issues);
    }

    @Override
    boolean canChangeSprints() {
      // Both halves of a move must have been resolved before sprint changes are reported as
      // possible.
      return removeIssuesFromSprint != null && myAddIssuesToSprint != null;
    }
  }


  /**
   * State for the ApplicationUser-based API, where a single service call moves the issues into the
   * target sprint.
   */
  protected static class StateGh67 extends State<ApplicationUser> {
    private final Method moveIssuesToSprint;

    StateGh67(@NotNull Object sprintService, @NotNull Object sprintManager, @NotNull Object sprintIssueService, @NotNull Method getSprintById,
        @NotNull Method getSprint, @Nullable Method getSprints, @Nullable Method findSprintsByName,
        @Nullable Method moveIssuesFromSprint, @Nullable Method removeIssuesFromSprint, @NotNull SprintApiClasses classes, @Nullable Object jiraSoftwareFeatureService) {
      super(sprintService, sprintManager, sprintIssueService, getSprintById, getSprint, getSprints, findSprintsByName, removeIssuesFromSprint, classes, jiraSoftwareFeatureService);
      moveIssuesToSprint = moveIssuesFromSprint;
    }

    @Override
    public boolean moveIssuesToSprint(ApplicationUser user, Sprint ignore, Sprint to, Collection<Issue> issues) {
      if (moveIssuesToSprint == null) return false;
      Object sprint = getObjSprint(convertUser(user), to.getSprintId());
      return sprint != null && GhServiceWrapper.isServiceOutcomeValid(sprintIssueService, "SprintIssueService", moveIssuesToSprint, convertUser(user), sprint, issues);
    }

    @Override
    ApplicationUser convertUser(ApplicationUser user) {
      return user;
    }

    @Override
    boolean canChangeSprints() {
      // Also requires the removal method, because removeIssuesFromSprint is exposed separately
      // through the wrapper.
      return removeIssuesFromSprint != null && moveIssuesToSprint != null;
    }
  }

  /**
   * Holds the service types loaded by name; any type that fails to load stays null, and each user
   * of these types checks the ones it needs.
   */
  private static class SprintApiClasses {
    final Class<?> rapidViewClass;
    final Class<?> pageRequestClass;
    final Class<?> pageRequestsClass;
    final Class<?> sprintQueryClass;
    final Class<?> pageClass;
    final Class<?> sprintClass;

    SprintApiClasses(Object sprintService) {
      rapidViewClass = getClass(sprintService, RAPID_VIEW_CLASS_NAME);
      pageRequestClass = getClass(sprintService, PAGE_REQUEST_CLASS_NAME);
      pageRequestsClass = getClass(sprintService, PAGE_REQUESTS_CLASS_NAME);
      sprintQueryClass = getClass(sprintService, SPRINT_QUERY_CLASS_NAME);
      pageClass = getClass(sprintService, PAGE_CLASS_NAME);
      sprintClass = getClass(sprintService, SPRINT_CLASS_NAME);
    }

    private static Class<?> getClass(@NotNull Object sprintService, String className) {
      try {
        // Uses the loader of the service object's own class so the loaded types are the same ones
        // its methods declare.
        return sprintService.getClass().getClassLoader().loadClass(className);
      } catch (LinkageError | Exception e) {
        logger.warn("Failed to load sprint class", e);
        return null;
      }
    }

    public boolean isValid() {
      // Gates the getSprints lookup in resolveState; when it is false, getSprints stays null.
      return sprintClass != null && rapidViewClass != null && pageRequestClass != null && sprintQueryClass != null && pageClass != null;
    }
  }
}
