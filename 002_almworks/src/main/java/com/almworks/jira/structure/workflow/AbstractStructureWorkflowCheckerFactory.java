/*
 * Base for workflow plugin factories that back both structure conditions and validators;
 * subclasses choose which through isForValidator. getDescriptorParams turns submitted form fields
 * into string descriptor arguments. The three getVelocityParams methods fill the template map:
 * input gets defaults, edit and view get the stored arguments. Edit and input also get the
 * structure list and query examples. putDescriptorParams re-checks the stored run-as user,
 * structure choice and query, and collects localized problems in an "errors" map keyed by
 * parameter name. isForValidator also decides whether the QUERY_DESC block reason is handled.
 */
package com.almworks.jira.structure.workflow;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.webwork.StructureActionSupport;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractStructureWorkflowCheckerFactory extends AbstractWorkflowPluginFactory {
  public static final String RUN_AS_LEAD = "runAsLead";
  public static final String RUN_AS_USER_NAME = "runAsUserName";
  public static final String RUN_AS_USER_KEY = "runAsUserKey";
  public static final String STRUCTURE_TYPE = "structureType"; // default | manual
  public static final String STRUCTURE_ID = "structureId";

  public static final String QUERY_STRING = "queryString";
  public static final String QUERY_DESC = "queryDesc";

  public static final String ALLOW_UNSTRUCTURED = "allowUnstructured";

  public static final String STRUCTURE_TYPE_DEFAULT = "default";
  public static final String STRUCTURE_TYPE_MANUAL = "manual";

  /**
   * Still listed among the accepted types when stored arguments are checked, so older descriptors
   * using it get no structure-type error.
   */
  @Deprecated
  public static final String STRUCTURE_TYPE_CONTAINING = "containing";

  private final StructureManager myStructureManager;
  private final StructurePluginHelper myHelper;
  private final StructureQueryParser myStructureQueryParser;
  private final ConstantsManager myConstantsManager;

  /**
   * Matched against lower-cased status names, so "Closed" or "RESOLVED" both qualify for the
   * status-based examples.
   */
  private static final List<String> ACCEPTABLE_STATUSES = Collections.unmodifiableList(Arrays.asList("closed", "resolved"));

  public AbstractStructureWorkflowCheckerFactory(StructureManager structureManager, StructurePluginHelper helper, StructureQueryParser structureQueryParser, ConstantsManager constantsManager) {
    myStructureManager = structureManager;
    myHelper = helper;
    myStructureQueryParser = structureQueryParser;
    myConstantsManager = constantsManager;
  }

  /** Velocity params map for input form (new condition). Default parameters. */
  @Override
  protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
    // A new form starts as: run as project lead, the default structure, and unstructured issues
    // allowed.
    velocityParams.put(RUN_AS_LEAD, true);
    velocityParams.put(STRUCTURE_TYPE, STRUCTURE_TYPE_DEFAULT);
    velocityParams.put(ALLOW_UNSTRUCTURED, true);
    // Only validators carry a block-reason description, so only they get a default one.
    if (isForValidator()) {
      velocityParams.put(QUERY_DESC, myHelper.getI18n().getText("s.wf.block-reason.match.default"));
    }
    putFormParams(velocityParams);
  }

  /** Velocity params map for edit form */
  @Override
  protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
    putDescriptorParams(velocityParams, descriptor);
    putFormParams(velocityParams);
  }

  /** Velocity params map for view form */
  @SuppressWarnings({"unchecked"})
  @Override
  protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
    // The view form gets the stored values but not the structure list or query examples that
    // putFormParams adds.
    velocityParams.put("factory", this);
    putDescriptorParams(velocityParams, descriptor);
  }

  private void putFormParams(Map<String, Object> velocityParams) {
    velocityParams.put("factory", this);
    List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.VIEW);
    Map<Structure, String> structureNames = Maps.newHashMap();
    Set<Structure> namesakeStructures = Sets.newHashSet();
    Map<String, Structure> abbrNames = Maps.newHashMap();
    // Builds abbreviated display names and marks abbreviations shared by several structures. For
    // example, if A, B and C all abbreviate to the same text, A is recorded first, B adds both B
    // and A, and C adds C and A again. The set absorbs the repeat, leaving {A, B, C}.
    for (Structure s : structures) {
      String abbrName = Util.abbreviate(s.getName());
      structureNames.put(s, abbrName);
      if (abbrNames.containsKey(abbrName)) {
        namesakeStructures.add(s);
        namesakeStructures.add(abbrNames.get(abbrName));
      }
      else {
        abbrNames.put(abbrName, s);
      }
    }
    velocityParams.put("structures", structures);
    velocityParams.put("structureNames", structureNames);
    velocityParams.put("namesakeStructures", namesakeStructures);

    velocityParams.put("examples", getQueryExamples());
  }

  /**
   * Examples appear in a fixed order: children, descendants, any status-based ones, then leaf.
   */
  private List<Pair<String, String>> getQueryExamples() {
    List<Pair<String, String>> examples = new ArrayList<>();
    I18nHelper i18n = myHelper.getI18n();
    examples.add(Pair.of("child not in [resolution is empty]", i18n.getText("s.wf.form.example.children-reso")));
    examples.add(Pair.of("descendant not in [resolution is empty]", i18n.getText("s.wf.form.example.descendants-reso")));
    addStatusBasedExamples(examples);
    examples.add(Pair.of("leaf", i18n.getText("s.wf.form.example.leaf")));
    return examples;
  }

  /**
   * Looks for statuses named closed or resolved in any letter case and builds JQL examples from
   * their raw names. The translated names are used only for the visible labels.
   */
  private void addStatusBasedExamples(List<Pair<String, String>> examples) {
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> i18nNames = new ArrayList<>();
    final I18nHelper i18n = myHelper.getI18n();
    for (Status status : myConstantsManager.getStatuses()) {
      String statusName = status.getName();
      // Locale.US keeps lower-casing independent of the server locale, where, for instance,
      // Turkish rules would change the letter i.
      if (ACCEPTABLE_STATUSES.contains(statusName.toLowerCase(Locale.US))) {
        names.add(statusName);
        i18nNames.add(status.getNameTranslation(i18n));
      }
    }
    // If no such status exists, no status-based examples are added.
    if (names.isEmpty())
      return;
    String jql;
    String childrenExampleName;
    String descendantsExampleName;
    if (names.size() == 1) {
      // With one match, such as "Closed", this gives "[status != Closed]".
      jql = "[status != " + names.get(0) + "]";
      childrenExampleName = i18n.getText("s.wf.form.example.children-status", i18nNames.get(0));
      descendantsExampleName = i18n.getText("s.wf.form.example.descendants-status", i18nNames.get(0));
    } else {
      // With two matches, Closed and Resolved, this gives "[status not in (Closed, Resolved)]".
      // The label then receives "Closed" as the comma-separated part and "Resolved" as the last
      // status.
      jql = "[status not in (" + StringUtils.join(names, ", ") + ")]";
      int lastIdx = i18nNames.size() - 1;
      String commaSeparated = StringUtils.join(i18nNames.subList(0, lastIdx), ", ");
      String lastStatus = i18nNames.get(lastIdx);
      childrenExampleName = i18n.getText("s.wf.form.example.children-status.multiple", commaSeparated, lastStatus);
      descendantsExampleName = i18n.getText("s.wf.form.example.descendants-status.multiple", commaSeparated, lastStatus);
    }
    examples.add(Pair.of("child not in " + jql, childrenExampleName));
    examples.add(Pair.of("descendant not in " + jql, descendantsExampleName));
  }

  private void putDescriptorParams(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
    Map args;
    // Arguments are read only from the descriptor kind that matches this factory. On a mismatch
    // nothing is added, not even the errors map.
    if (!isForValidator() && descriptor instanceof ConditionDescriptor) {
      args = ((ConditionDescriptor) descriptor).getArgs();
    } else if (isForValidator() && descriptor instanceof ValidatorDescriptor) {
      args = ((ValidatorDescriptor) descriptor).getArgs();
    } else
      return;
    Map<String, String> errors = Maps.newHashMap();
    ApplicationUser runAsUser = null;
    I18nHelper i18n = myHelper.getI18n();
    // Any stored value other than exactly "true", including a missing one, is treated as running
    // as a named user.
    boolean runAsLead = "true".equals(stringParam(args, RUN_AS_LEAD));
    velocityParams.put(RUN_AS_LEAD, runAsLead);
    if (!runAsLead) {
      String runAsUserKey = stringParam(args, RUN_AS_USER_KEY);
      String runAsUserName = stringParam(args, RUN_AS_USER_NAME);
      // The stored key is what identifies the user; the stored name is used only for display and
      // in error text.
      if (runAsUserKey.length() > 0) {
        runAsUser = myHelper.getUserManager().getUserByKey(runAsUserKey);
        if (runAsUser == null) {
          String displayName = runAsUserName;
          // When name and key differ, both are shown: name "u1" with key "k1" becomes "u1 [k1]".
          if (!displayName.equals(runAsUserKey))
            displayName += " [" + runAsUserKey + "]";
          errors.put(RUN_AS_USER_NAME, i18n.getText("s.wf.form.error.run-as-user.not-found", displayName));
        } else {
          // Uses the current user record's name for display instead of the stored name.
          runAsUserName = runAsUser.getName();
          velocityParams.put("runAsUserFullNameHtml", StructureActionSupport.formatUser(runAsUserKey, myHelper));
          if (!runAsUser.isActive()) {
            errors.put(RUN_AS_USER_NAME, i18n.getText("s.wf.form.error.run-as-user.inactive"));
          }
        }
      } else if (StringUtils.isBlank(runAsUserName)) {
        errors.put(RUN_AS_USER_NAME, i18n.getText("s.wf.form.error.run-as-user.empty"));
      } else {
        // A name was stored without a key, meaning it did not resolve to a user when the form was
        // saved.
        errors.put(RUN_AS_USER_NAME, i18n.getText("s.wf.form.error.run-as-user.name", runAsUserName));
      }
      velocityParams.put(RUN_AS_USER_NAME, runAsUserName);
    }

    String structureType = stringParam(args, STRUCTURE_TYPE);
    velocityParams.put(STRUCTURE_TYPE, structureType);
    List<String> allTypes = Arrays.asList(STRUCTURE_TYPE_CONTAINING /*deprecated*/, STRUCTURE_TYPE_DEFAULT, STRUCTURE_TYPE_MANUAL);
    if (!allTypes.contains(structureType)) {
      errors.put(STRUCTURE_TYPE, i18n.getText("s.wf.form.error.structure-type"));
    } else if (structureType.equals(STRUCTURE_TYPE_MANUAL)) {
      String structureIdStr = stringParam(args, STRUCTURE_ID);
      // An id that is missing or unparseable becomes -1 and goes through the same lookup, with any
      // failure recorded under STRUCTURE_ID.
      final long structureId = StructureUtil.lv(structureIdStr, -1);
      velocityParams.put(STRUCTURE_ID, structureId);
      Structure structure = null;
      try {
        structure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
      } catch (StructureException e) {
        String msg;
        if (e.getError() == StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE)
          msg = i18n.getText("s.wf.form.error.structure.inaccessible", structureId);
        else
          msg = e.getLocalizedMessage();
        errors.put(STRUCTURE_ID, msg);
      }
      velocityParams.put("structure", structure);
      // The run-as user's view access is checked only when both the structure and that user were
      // resolved. It is therefore skipped in project-lead mode, where runAsUser stays null.
      if (structure != null && runAsUser != null) {
        boolean accessible =
          (boolean) StructureAuth.sudo(runAsUser, false, new SimpleCallable<Boolean>() {
            @Override
            public Boolean call() throws RuntimeException {
              return myStructureManager.isAccessible(structureId, PermissionLevel.VIEW);
            }
          });
        if (!accessible) {
          errors.put(STRUCTURE_ID, i18n.getText("s.wf.form.error.structure.inaccessible-for-user"));
        }
      }
    }

    // A parse failure records the parser's message and skips validation, because query stays null.
    String queryString = stringParam(args, QUERY_STRING);
    velocityParams.put(QUERY_STRING, queryString);
    StructureQuery query = null;
    try {
      query = myStructureQueryParser.parse(queryString);
    } catch (StructureException e) {
      errors.put(QUERY_STRING, e.getLocalizedMessage());
    }
    if (query != null) {
      // Validation runs as the run-as user when one was resolved, otherwise as the current user;
      // the message key says which.
      MessageSet messages = validate(runAsUser, query);
      if (messages.hasAnyErrors()) {
        String errorsJoined = StringUtils.join(messages.getErrorMessages(), " ");
        String i18nKey =
          runAsUser == null ? "s.wf.form.error.query.invalid"
            : "s.wf.form.error.query.invalid.for-user";
        String msg = i18n.getText(i18nKey, errorsJoined);
        errors.put(QUERY_STRING, msg);
      }
    }

    if (isForValidator()) {
      // Surrounding whitespace is stripped from the stored description before it is shown.
      String queryDesc = StringUtils.strip(stringParam(args, QUERY_DESC));
      velocityParams.put(QUERY_DESC, queryDesc);
    }

    boolean allowUnstructured = "true".equals(stringParam(args, ALLOW_UNSTRUCTURED));
    velocityParams.put(ALLOW_UNSTRUCTURED, allowUnstructured);

    velocityParams.put("errors", errors);
  }

  /**
   * Wraps query validation so that, when a run-as user is given, it runs under that user's
   * identity through StructureAuth.sudo.
   */
  private MessageSet validate(final ApplicationUser runAsUser, final StructureQuery query) {
    if (runAsUser == null)
      return query.validate();
    else {
      return StructureAuth.sudo(runAsUser, false, new SimpleCallable<MessageSet>() {
          @Override
          public MessageSet call() {
            return query.validate();
          }
        });
    }
  }


  /**
   * Extracts condition arguments from form parameters map.
   */
  @Override
  public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
    // Every value is taken as a single string from the form. The resulting map is what
    // putDescriptorParams later reads back through stringParam.
    Map<String, Object> res = Maps.newHashMap();
    String runAsLead = extractSingleParam(formParams, RUN_AS_LEAD);
    res.put(RUN_AS_LEAD, runAsLead);
    // User fields are saved only for an exact "false". Any other non-"true" value is later read as
    // not-lead but with no key, which yields the empty-user error.
    if ("false".equals(runAsLead)) {
      String runAsUserName = extractSingleParam(formParams, RUN_AS_USER_NAME);
      runAsUserName = StringUtils.strip(runAsUserName);
      res.put(RUN_AS_USER_NAME, runAsUserName);
      // The user key is stored next to the name, because putDescriptorParams looks the user up by
      // key.
      ApplicationUser runAsUser = StructureUtil.getApplicationUserByName(runAsUserName);
      String runAsUserKey = StructureUtil.getUserKey(runAsUser);
      res.put(RUN_AS_USER_KEY, runAsUserKey);
    }
    String structureType = extractSingleParam(formParams, STRUCTURE_TYPE);
    res.put(STRUCTURE_TYPE, structureType);
    // A structure id is stored only for the manual type; the other types carry no id.
    if (STRUCTURE_TYPE_MANUAL.equals(structureType)) {
      res.put(STRUCTURE_ID, extractSingleParam(formParams, STRUCTURE_ID));
    }
    res.put(QUERY_STRING, extractSingleParam(formParams, QUERY_STRING));
    if (isForValidator()) {
      res.put(QUERY_DESC, extractSingleParam(formParams, QUERY_DESC));
    }
    res.put(ALLOW_UNSTRUCTURED, extractSingleParam(formParams, ALLOW_UNSTRUCTURED));
    return res;
  }

  @NotNull
  public static String stringParam(Map args, String key) {
    Object val = args.get(key);
    return (val instanceof String) ? ((String) val) : "";
  }

  /**
   * Decides whether this factory serves a validator or a condition. That choice controls which
   * descriptor kind is read and whether QUERY_DESC is handled.
   */
  public abstract boolean isForValidator();

  @HtmlSafe
  public @NotNull String formatOwner(ApplicationUser owner) {
    return StructureActionSupport.formatUser(owner, myHelper);
  }
}
