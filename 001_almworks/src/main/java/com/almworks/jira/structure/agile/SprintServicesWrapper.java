/*
 * Wraps the Jira Agile sprint service, which is reached only by reflection. doResolve fetches the
 * service module, and resolveState reads its private manager and issue-service fields and looks up
 * methods by name and parameter types. From these it builds one of two State variants, depending
 * on which signatures exist. The public synchronized methods call resolve() first. They return
 * null, an empty collection or false when no state is available, and otherwise delegate to the
 * State. The State invokes the reflected methods and turns each returned agile sprint object into
 * a Sprint value by calling its getters. StateGh66 passes a directory User and moves issues as
 * remove then add, while StateGh67 passes an ApplicationUser and moves issues with one call.
 */
package com.almworks.jira.structure.agile;

import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SprintServicesWrapper extends GhServiceWrapper<SprintServicesWrapper.State> {
  private static final Logger logger = LoggerFactory.getLogger(SprintServicesWrapper.class);

  /**
   * Key handed to GreenHopperHacks.getGHModule to obtain the sprint service instance.
   */
  private static final String SPRINT_SERVICE_MODULE_KEY = "greenhopper-sprint-service";
  /**
   * These names are loaded through the sprint service's own class loader in SprintApiClasses, so
   * the agile types are never referenced directly here.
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
      Object sprintService = GreenHopperHacks.getGHModule(SPRINT_SERVICE_MODULE_KEY);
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

  /**
   * Every public operation is synchronized on the wrapper and calls resolve() before doing
   * anything. A null state means the agile API could not be bound, so the call degrades to null.
   */
  public synchronized Sprint getSprint(long sprintId) {
    State state = resolve();
    return state == null ? null : state.getSprint(sprintId);
  }

  public synchronized Sprint getSprint(ApplicationUser loggedInUser, long sprintId) {
    State state = resolve();
    return (state == null) ? null : state.getSprint(loggedInUser, sprintId);
  }

  @NotNull
  public synchronized List<Sprint> getSprints(ApplicationUser loggedInUser, Object rapidView) {
    State state = resolve();
    if(state == null) return Collections.emptyList();
    List<Sprint> result = state.getSprints(loggedInUser, rapidView);
    return result == null ? Collections.emptyList() : result;
  }

  @NotNull
  public synchronized Collection<Sprint> convertSprints(Object obj) {
    if(!(obj instanceof Collection)) return Collections.emptySet();
    State state = resolve();
    if(state == null) return Collections.emptySet();
    Collection<?> sprints = (Collection<?>) obj;
    List<Sprint> result = new ArrayList<Sprint>(sprints.size());
    for (Object sprint : sprints) {
      Sprint converted = state.convertSprint(sprint);
      if(converted != null) result.add(converted);
    }
    return result;
  }

  /**
   * False when there is no state or when the state lacks either method it needs to change sprints.
   */
  public synchronized boolean canChangeSprints() {
    State state = resolve();
    return state != null && state.canChangeSprints();
  }

  /**
   * sprintFrom is only used by the remove-then-add variant. The single-call variant ignores it.
   */
  public synchronized boolean moveIssuesToSprint(ApplicationUser loggedInUser, @Nullable Sprint sprintFrom, @NotNull Sprint sprintTo, Collection<Issue> issues) {
    State state = resolve();
    return state != null && state.moveIssuesToSprint(loggedInUser, sprintFrom, sprintTo, issues);
  }

  public synchronized boolean removeIssuesFromSprint(ApplicationUser loggedInUser, @NotNull Sprint sprint, Collection<Issue> issues) {
    State state = resolve();
    return state != null && state.removeIssuesFromSprint(loggedInUser, sprint, issues);
  }

  /**
   * The lookups run in dependency order, and a failure of the manager field, the issue-service
   * field, getSprintById or getSprint returns null. getSprints is fatal only when the classes
   * loaded but the method is absent. The issue-changing methods are optional and only logged when
   * missing.
   */
  State resolveState(Object sprintService) {
    Object sprintManager;
    try {
      sprintManager = CommonHacks.getField(sprintService, "sprintManager");
    } catch (LinkageError | Exception e) {
      logResolutionProblem("Failed to extract SprintManager", e);
      return null;
    }

    Object sprintIssueService;
    try {
      sprintIssueService = CommonHacks.getField(sprintService, "sprintIssueService");
    } catch (LinkageError | Exception e) {
      logResolutionProblem("Failed to extract SprintIssueService", e);
      return null;
    }

    Method getSprintById;
    try {
      getSprintById = GreenHopperHacks.getMethod(sprintManager, "getSprint", long.class);
    } catch (InvocationTargetException e) {
      logResolutionProblem(e.getMessage(), e.getCause());
      return null;
    }


    // userClass starts as the directory User. If getSprint is not found with it, the fallback
    // switches it to ApplicationUser, and that choice then drives every later lookup and the
    // selection of the State variant.
    Class userClass = User.class;
    Method getSprint = null;
    Method removeIssuesFromSprint;
    Method getSprints = null;
    try {
      getSprint = GreenHopperHacks.getMethod(sprintService, "getSprint", userClass, Long.class);
    } catch (InvocationTargetException e) {
      // could not find method with User, try to search it with ApplicationUser
      userClass = ApplicationUser.class;
      try {
        getSprint = GreenHopperHacks.getMethod(sprintService, "getSprint", userClass, Long.class);
      } catch (InvocationTargetException e2) {
        logResolutionProblem(e.getMessage(), e.getCause());
        logResolutionProblem(e2.getMessage(), e2.getCause());
        return null;
      }
    }
    // When any required class fails to load, getSprints stays null but a state is still built, so
    // single-sprint lookups keep working.
    SprintApiClasses classes = new SprintApiClasses(sprintService);
    if(classes.isValid()) {
      try {
        Class<?>[] parameterClasses = new Class<?>[]{userClass, classes.rapidViewClass, classes.pageRequestClass, classes.sprintQueryClass};
        getSprints = GreenHopperHacks.getMethod(sprintService, "getSprints", parameterClasses);
      } catch (InvocationTargetException e) {
        logResolutionProblem(e.getMessage(), e.getCause());
        return null;
      }
    } else {
      logResolutionProblem("Cannot get classes for resolving getSprints method", null);
    }

    Method addIssuesToSprint = null;
    Method moveIssuesFromSprint = null;
    removeIssuesFromSprint = null;
    // The Sprint class is needed as a parameter type. Without it all three issue methods stay
    // null, and canChangeSprints reports false for either variant.
    if (classes.sprintClass != null) {

      Class[] parameterTypes2 = new Class[]{userClass, classes.sprintClass, Collection.class};
      try {
        removeIssuesFromSprint = GreenHopperHacks.getMethod(sprintIssueService, "removeIssuesFromSprint", parameterTypes2);
      } catch (InvocationTargetException e) {
        logResolutionProblem(e.getMessage(), e.getCause());
      }

      // moveIssuesToSprint is preferred, and addIssuesToSprint is looked up only when it is
      // missing. StateGh66 is built only when move is absent and getSprint takes User. Otherwise
      // StateGh67 is built even with a null move method, and then it cannot change sprints.
      try {
        moveIssuesFromSprint = GreenHopperHacks.getMethod(sprintIssueService, "moveIssuesToSprint", parameterTypes2);
      } catch (InvocationTargetException e) {
        try {
          addIssuesToSprint = GreenHopperHacks.getMethod(sprintIssueService, "addIssuesToSprint", parameterTypes2);
        } catch (InvocationTargetException e1) {
          logResolutionProblem(e.getMessage(), e.getCause());
          logResolutionProblem(e1.getMessage(), e1.getCause());
        }
      }
    }
    // without moveIssuesToSprint, moving is done as remove + add
    return moveIssuesFromSprint == null && userClass == User.class ? new StateGh66(sprintService, sprintManager, sprintIssueService, getSprintById, getSprint, getSprints, addIssuesToSprint, removeIssuesFromSprint, classes) : new StateGh67(sprintService, sprintManager, sprintIssueService, getSprintById, getSprint, getSprints, moveIssuesFromSprint, removeIssuesFromSprint, classes);
  }


  /**
   * Keeps the year, month and day of the Joda DateTime in its own zone and drops the time. A null
   * cast result gives null.
   */
  private static LocalDate toLocalDate(Object date) {
    DateTime jdtDate = CommonUtil.cast(date, DateTime.class);
    return jdtDate == null ? null :
      LocalDate.of(jdtDate.getYear(), jdtDate.getMonthOfYear(), jdtDate.getDayOfMonth());
  }

  /**
   * Holds the reflected service objects and methods. U is the user type that the reflected
   * getSprint and issue methods accept.
   */
  protected abstract static class State<U> {
    final Object sprintService;
    final Object sprintManager;
    final Object sprintIssueService;
    /**
     * SprintManager.getSprint takes a primitive long and no user, unlike the service's getSprint.
     */
    final Method getSprintById;
    // takes either User or ApplicationUser
    final Method getSprint;
    final Method getSprints;
    final Method removeIssuesFromSprint;
    final SprintApiClasses classes;

    State(
      @NotNull Object sprintService,
      @NotNull Object sprintManager,
      @NotNull Object sprintIssueService,
      @NotNull Method getSprintById,
      @NotNull Method getSprint,
      @Nullable Method getSprints,
      @Nullable Method removeIssuesFromSprint,
      @NotNull SprintApiClasses classes) {
      this.sprintService = sprintService;
      this.sprintManager = sprintManager;
      this.sprintIssueService = sprintIssueService;
      this.getSprintById = getSprintById;
      this.getSprint = getSprint;
      this.getSprints = getSprints;
      this.removeIssuesFromSprint = removeIssuesFromSprint;
      this.classes = classes;
    }

    /**
     * Goes through SprintManager by id alone, with no user argument.
     */
    public Sprint getSprint(long sprintId) {
      Object sprint = getServiceOutcomeValue(sprintManager, "SprintManager", getSprintById, sprintId);
      return convertSprint(sprint);
    }

    public Sprint getSprint(ApplicationUser user, long sprintId) {
      return convertSprint(getObjSprint(convertUser(user), sprintId));
    }

    /**
     * The id is boxed to Long because the method was looked up with Long.class.
     */
    protected Object getObjSprint(U user, Long sprintId) {
      return getServiceOutcomeValue(sprintService, "SprintService",
          getSprint, user, sprintId);
    }

    /**
     * Returns null on every failure path, which the wrapper turns into an empty list. Elements
     * that fail conversion become null entries in the list.
     */
    public List<Sprint> getSprints(ApplicationUser loggedInUser, Object rapidView) {
      if(classes.pageClass == null) {
        logger.warn("Cannot inquiry sprints, since Page class has not been resolved");
        return null;
      }
      U user = convertUser(loggedInUser);
      try {
        // PageRequests.all() and SprintQuery.noQuery() are static, so the class object itself is
        // passed as the call target.
        Object pageRequest = CommonHacks.callMethod(classes.pageRequestsClass, classes.pageRequestsClass, "all");
        Object sprintQuery = CommonHacks.callMethod(classes.sprintQueryClass, classes.sprintQueryClass, "noQuery");
        Object outcome = getServiceOutcomeValue(sprintService, "SprintService", getSprints, user, rapidView, pageRequest, sprintQuery);
        // Only a Page result is accepted, and its getValues() must yield a List of agile sprint
        // objects.
        if(!classes.pageClass.isInstance(outcome)) {
          logger.warn("Unexpected result type from Sprint Service: " + (outcome != null ? outcome.getClass() : null));
          return null;
        }
        try {
          Object values = CommonHacks.callMethod(outcome, "getValues");
          if(!(values instanceof List)) {
            logger.warn("Unexpected values class extracted from Page: " + values.getClass());
            return null;
          }
          return ((List<?>)values).stream().map(this::convertSprint).collect(Collectors.toList());
        } catch (Exception e) {
          logger.warn("Cannot extract sprint values", e);
          return null;
        }
      } catch (Exception e) {
        logger.warn("Cannot get sprints", e);
        return null;
      }
    }

    /**
     * Adapts the caller's ApplicationUser to the U type that the reflected methods were resolved
     * with.
     */
    abstract U convertUser(ApplicationUser loggedInUser);

    /**
     * The agile sprint object is fetched again by id as this user, because the reflected method
     * takes the service's own sprint type rather than the Sprint value. A missing sprint returns
     * false without calling the remove method.
     */
    public boolean removeIssuesFromSprint(ApplicationUser loggedInUser, Sprint sprintFrom, Collection<Issue> issues) {
      if(removeIssuesFromSprint == null) return false;
      Object sprint = getObjSprint(convertUser(loggedInUser), sprintFrom.getSprintId());
      return sprint != null && isServiceOutcomeValid(sprintIssueService, "SprintIssueService",
          removeIssuesFromSprint, convertUser(loggedInUser), sprint, issues);
    }

    abstract boolean moveIssuesToSprint(ApplicationUser loggedInUser, Sprint sprintFrom, Sprint sprintTo, Collection<Issue> issues);

    /**
     * Reads every field through the getters. A closed sprint is CLOSED even if it is also future,
     * a future one is FUTURE, and anything else is ACTIVE: isClosed false with isFuture true gives
     * FUTURE. Any getter failure returns null, logged at info.
     */
    public Sprint convertSprint(Object obj) {
      if(obj == null) return null;
      try {
        Object sprintId = CommonHacks.callMethod(obj, "getId");
        Object rapidViewId = CommonHacks.callMethod(obj, "getRapidViewId");
        Object name = CommonHacks.callMethod(obj, "getName");
        Object sequence = CommonHacks.callMethod(obj, "getSequence");
        Object closed = CommonHacks.callMethod(obj, "isClosed");
        Object future = CommonHacks.callMethod(obj, "isFuture");
        Object startDate = CommonHacks.callMethod(obj, "getStartDate");
        Object endDate = CommonHacks.callMethod(obj, "getEndDate");
        Object completeDate = CommonHacks.callMethod(obj, "getCompleteDate");
        return new Sprint(CommonUtil.cast(rapidViewId, Long.class), CommonUtil.cast(sprintId, Long.class), CommonUtil.cast(name, String.class),
          toLocalDate(startDate), toLocalDate(endDate), toLocalDate(completeDate), Boolean.TRUE.equals(closed) ? Sprint.State.CLOSED : Boolean.TRUE.equals(future) ? Sprint.State.FUTURE : Sprint.State.ACTIVE, CommonUtil.cast(sequence, Long.class), null);
      } catch (Exception | LinkageError e) {
        logger.info("Error converting sprint", e);
        return null;
      }
    }

    abstract boolean canChangeSprints();
  }

  /**
   * Variant used when getSprint takes the directory User and there is no single move method.
   */
  protected static class StateGh66 extends State<User> {

    final Method myAddIssuesToSprint;

    StateGh66(@NotNull Object sprintService, @NotNull Object sprintManager, @NotNull Object sprintIssueService, @NotNull Method getSprintById, @NotNull Method getSprint,
      @Nullable Method getSprints,
      @Nullable Method addIssuesToSprint, @Nullable Method removeIssuesFromSprint, @NotNull SprintApiClasses pageClass) {
      super(sprintService, sprintManager, sprintIssueService, getSprintById, getSprint, getSprints, removeIssuesFromSprint, pageClass);
      myAddIssuesToSprint = addIssuesToSprint;
    }

    @Override
    User convertUser(ApplicationUser loggedInUser) {
      // The reflected methods take the directory User, so the one behind the ApplicationUser is
      // passed.
      return loggedInUser.getDirectoryUser();
    }

    protected boolean addIssuesToSprint(ApplicationUser loggedInUser, @NotNull Sprint sprintTo, Collection<Issue> issues) {
      if(myAddIssuesToSprint == null) return false;
      Object sprint = getObjSprint(convertUser(loggedInUser), sprintTo.getSprintId());
      return sprint != null && isServiceOutcomeValid(sprintIssueService, "SprintIssueService",
        myAddIssuesToSprint, convertUser(loggedInUser), sprint, issues);
    }

    /**
     * When sprintFrom is given, the issues are removed from it first. If that removal returns
     * false, the add is never attempted. With no sprintFrom, only the add runs.
     */
    @Override
    public boolean moveIssuesToSprint(ApplicationUser loggedInUser, @Nullable Sprint sprintFrom, @NotNull Sprint sprintTo, Collection<Issue> issues) {
      if(sprintFrom != null && !removeIssuesFromSprint(loggedInUser, sprintFrom, issues)) return false;
      return addIssuesToSprint(loggedInUser, sprintTo, issues);
    }

    @Override
    boolean canChangeSprints() {
      // Both halves of remove-then-add must have been resolved.
      return removeIssuesFromSprint != null && myAddIssuesToSprint != null;
    }
  }

  /**
   * Variant that passes the ApplicationUser unchanged and has a dedicated move method.
   */
  protected static class StateGh67 extends State<ApplicationUser> {

    private final Method moveIssuesToSprint;

    StateGh67(@NotNull Object sprintService, @NotNull Object sprintManager, @NotNull Object sprintIssueService, @NotNull Method getSprintById, @NotNull Method getSprint, @Nullable Method getSprints, @Nullable Method moveIssuesFromSprint, @Nullable Method removeIssuesFromSprint, @NotNull SprintApiClasses classes) {
      super(sprintService, sprintManager, sprintIssueService, getSprintById, getSprint, getSprints, removeIssuesFromSprint, classes);
      this.moveIssuesToSprint = moveIssuesFromSprint;
    }

    /**
     * The source sprint is not needed, because the service's move call takes only the target
     * sprint and the issues.
     */
    @Override
    public boolean moveIssuesToSprint(ApplicationUser loggedInUser, Sprint ignore, Sprint sprintTo, Collection<Issue> issues) {
      if(moveIssuesToSprint == null) return false;
      Object sprint = getObjSprint(convertUser(loggedInUser), sprintTo.getSprintId());
      return sprint != null && isServiceOutcomeValid(sprintIssueService, "SprintIssueService",
          moveIssuesToSprint, convertUser(loggedInUser), sprint, issues);
    }

    @Override
    ApplicationUser convertUser(ApplicationUser loggedInUser) {
      return loggedInUser;
    }

    @Override
    boolean canChangeSprints() {
      // The remove method is still required, since removeIssuesFromSprint uses it directly.
      return removeIssuesFromSprint != null && moveIssuesToSprint != null;
    }
  }

  /**
   * Holds the agile API classes, each loaded by name, or null when loading fails.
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

    /**
     * Loads through the sprint service's class loader, so the types resolve as the agile module
     * sees them. Any failure, including a LinkageError, is logged and returns null.
     */
    private static Class<?> getClass(@NotNull Object sprintService, String sprintClass) {
      try {
        return sprintService.getClass().getClassLoader().loadClass(sprintClass);
      } catch (LinkageError | Exception e) {
        logger.warn("Failed to load sprint class", e);
        return null;
      }
    }

    /**
     * True when the getSprints parameter types, the Page type and the Sprint type all loaded.
     * resolveState uses it to decide whether to look up getSprints.
     */
    public boolean isValid() {
      return sprintClass != null &&
        rapidViewClass != null &&
        pageRequestClass != null &&
        sprintQueryClass != null &&
        pageClass != null;
    }
  }
}
