/*
 * Parses, checks and evaluates the arguments of the structure JQL function. parseAndValidate turns
 * zero, one or two string arguments into a structure ID, an SJQL query and a QueryType, and stores
 * them in fields. The getters, the sanitised-string getters and eval all read those fields, so
 * they depend on parseAndValidate having run first. forExecution and forValidation differ in the
 * security override and in the flag passed to query validation. eval loads the structure's forest
 * and runs the query into a collector.
 */
package com.almworks.jira.structure.jql;

import com.almworks.integers.LongCollector;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.jql.model.UnaryRelation;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.ListOrderedMessageSetImpl;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureJqlFunctionArgs {
  private static final Logger log = LoggerFactory.getLogger(StructureJqlFunctionArgs.class);

  private final StructureManager myStructureManager;
  private final StructurePluginHelper myHelper;
  private final User myUser;
  private final boolean myOverrideSecurity;
  private final boolean myForExecution;

  /**
   * This field and the next two hold only defaults until parseAndValidate assigns them, and each
   * call overwrites them.
   */
  private long myStructure;
  private StructureQueryImpl myQuery;
  private QueryType myQueryType;
  /**
   * Set only when SJQL parsing fails with a SjqlParser.Problem cause; it is never cleared, so it
   * survives later parseAndValidate calls on the same instance.
   */
  private String mySjqlParseProblemKey;

  private StructureJqlFunctionArgs(StructureManager structureManager, StructurePluginHelper helper, User user,
      boolean overrideSecurity, boolean forExecution)
  {
    myStructureManager = structureManager;
    myHelper = helper;
    myUser = user;
    myOverrideSecurity = overrideSecurity;
    myForExecution = forExecution;
  }

  public static StructureJqlFunctionArgs forExecution(StructureManager sm, StructurePluginHelper helper, User user,
      boolean overrideSecurity) {
    return new StructureJqlFunctionArgs(sm, helper, user, overrideSecurity, /* forExecution */ true);
  }

  public static StructureJqlFunctionArgs forValidation(StructureManager sm, StructurePluginHelper helper, User user) {
    return new StructureJqlFunctionArgs(sm, helper, user, /* overrideSecurity */ false, /* forExecution */ false);
  }

  public MessageSet parseAndValidate(List<String> args) {
    MessageSet result = new MessageSetImpl();
    // Structure lookup errors for a single argument are kept apart from argument errors, so they
    // can be dropped when that argument turns out to be valid SJQL.
    ListOrderedMessageSetImpl argMessages = new ListOrderedMessageSetImpl();
    ListOrderedMessageSetImpl structureMessages = new ListOrderedMessageSetImpl();

    // An availability error goes straight into result, and then the argument messages are never
    // returned.
    checkStructureAccessible(result);

    long structure;
    StructureQueryImpl query;
    QueryType type;

    switch (args.size()) {
    case 0:
      structure = getDefaultStructure(argMessages);
      // Without arguments, the configured default structure is used with the default query.
      query = getDefaultQuery();
      type = QueryType.ARGS_0;
      break;
    case 1:
      String arg = args.get(0);

      // A single argument is first tried as a structure ID or name, and as SJQL only if that
      // lookup reports errors.
      structure = getStructure(arg, structureMessages);
      query = getDefaultQuery();
      type = QueryType.ARGS_1_STRUCTURE;

      if (structureMessages.hasAnyErrors()) {
        StructureQueryImpl maybeQuery = parseAndValidateSjql(arg, argMessages);
        // For example, an argument naming a structure the user cannot see gets a positive ID from
        // getStructure, so a failed SJQL parse keeps it typed as a structure and both error sets
        // are reported.
        if (argMessages.hasAnyErrors() && structure > 0)
          // the argument is not valid SJQL but refers to an existing structure, so it is treated as a structure
          break;

        // The argument was taken as SJQL, so the default structure supplies the forest, and any
        // error about it joins argMessages.
        structure = getDefaultStructure(argMessages);

        query = maybeQuery;
        type = QueryType.ARGS_1_SJQL;
      }
      break;
    case 2:
      // With two arguments, the first is always the structure and the second always SJQL, and
      // errors of both go into argMessages.
      structure = getStructure(args.get(0), argMessages);

      query = parseAndValidateSjql(args.get(1), argMessages);
      type = QueryType.ARGS_2;
      break;
    default:
      addError(argMessages, "s.jql.error.bad-number-of-arguments");

      // Too many arguments leave structure -1 and a null type.
      structure = -1;
      query = getDefaultQuery();
      type = null;
    }

    // On argument errors, structure messages come first, followed by the argument messages.
    // Without argument errors the structure messages are discarded entirely, which is what lets a
    // single valid SJQL argument pass.
    if (argMessages.hasAnyErrors()) {
      structureMessages.addMessageSet(argMessages);
      argMessages = structureMessages;
    }
    if (!result.hasAnyErrors())
      result = argMessages;

    myStructure = structure;
    myQuery = query;
    myQueryType = type;

    return result;
  }

  private StructureQueryImpl getDefaultQuery() {
    return new StructureQueryImpl(UnaryRelation.ALL, null, myHelper, null);
  }

  private MessageSet addError(MessageSet mset, String key, Object... params) {
    mset.addErrorMessage(myHelper.getI18nHelper().getText(key, params));
    return mset;
  }

  private void checkStructureAccessible(MessageSet msgs) {
    if (!myOverrideSecurity && !myHelper.isStructureAvailableToUser(myUser))
      addError(msgs, "s.jql.error.structure-unavailable");
  }

  private long getDefaultStructure(MessageSet msgs) {
    // Even an inaccessible default structure ID is returned, with the error recorded.
    long defaultStructure = myHelper.getConfiguration().getDefaultStructureId(null);
    if (!structureAccessible(defaultStructure))
      addError(msgs, "s.jql.error.no-default-structure");
    return defaultStructure;
  }

  /**
   * Returns the ID of the structure given by ID or by name, or a non-positive number if no structure matches.
   * Problems are added to msgs; the ID of an inaccessible structure is still returned.
   */
  private long getStructure(String structure, MessageSet msgs) {
    structure = Util.nn(structure);
    // A positive value from Util.lv is used as a structure ID; otherwise the untrimmed text is
    // looked up as a name.
    long id = Util.lv(structure.trim(), 0);
    if (id > 0) {
      if (!structureAccessible(id))
        addError(msgs, "s.jql.error.bad-structure-id", String.valueOf(id));
    } else {
      List<Structure> matches = myStructureManager.getStructuresByName(structure, myUser, PermissionLevel.VIEW, myOverrideSecurity);
      // A name counts only when it resolves to exactly one structure the user can view; an
      // ambiguous name leaves id at its non-positive value.
      if (matches.size() == 1)
        id = Util.nnl(matches.get(0).getId());
      else if (matches.size() > 1)
        addError(msgs, "s.jql.error.too-many-structures", structure);
      else {
        addError(msgs, "s.jql.error.unknown-structure", structure);
        if (!myOverrideSecurity) {
          // When the user's lookup finds nothing, a lookup with no user and the override on finds
          // the ID of a structure the user cannot see. That ID is returned with the
          // unknown-structure error still recorded. With the override already on, the first lookup
          // has done the same, so this step is skipped.
          matches = myStructureManager.getStructuresByName(structure, null, PermissionLevel.VIEW, true);
          if (matches.size() > 0)
            id = Util.nnl(matches.get(0).getId());
        }
      }
    }

    return id;
  }

  private boolean structureAccessible(long sid) {
    return myStructureManager.isAccessible(sid, myUser, PermissionLevel.VIEW, myOverrideSecurity);
  }

  private StructureQueryImpl parseAndValidateSjql(String sjql, MessageSet mset) {
    try {
      // Util.nnv supplies "[]" as the fallback SJQL text.
      sjql = Util.nnv(sjql, "[]");
      StructureQueryImpl query = new SjqlParser(sjql, myHelper).query();
      query.validate(myUser, mset, myForExecution);
      return query;

    } catch (StructureException e) {
      // A parse failure records the message and yields the default query, so the stored fields
      // remain usable.
      mset.addErrorMessage(e.getLocalizedMessage(myUser));
      recordSjqlParseProblemKey(e.getCause());
      return getDefaultQuery();
    }
  }

  private void recordSjqlParseProblemKey(Throwable cause) {
    if (cause instanceof SjqlParser.Problem)
      mySjqlParseProblemKey = ((SjqlParser.Problem) cause).getProblemKey();
  }

  public long getStructure() {
    return myStructure;
  }

  public String getStructureSanitized() {
    // The sanitised form is always the numeric ID, so a structure name is replaced by its ID, or
    // by a non-positive number when nothing matched.
    return String.valueOf(myStructure);
  }

  @Nullable
  public StructureQueryImpl getStructureQuery() {
    return myQuery;
  }

  @Nullable
  public String getSjqlSanitized() {
    // Null only before parseAndValidate has run, since every parse path assigns a non-null query.
    return myQuery == null ? null : myQuery.getSanitizedQueryString(myUser);
  }

  @Nullable
  public String getSjqlParseProblemKey() {
    return mySjqlParseProblemKey;
  }

  @Nullable
  public QueryType getType() {
    return myQueryType;
  }

  /**
   * Adds the IDs selected by the stored query in the stored structure's forest to result. If the
   * forest cannot be loaded, it logs a warning and adds nothing.
   */
  public void eval(LongCollector result) {
    Forest forest;
    try {
      forest = myStructureManager.getForest(myStructure, myUser, myOverrideSecurity);
    } catch (StructureException e) {
      log.warn("Cannot run Structure query {" + myQuery + "} on structure " + myStructure + ": " +
          e.getLocalizedMessage(myUser));
      return;
    }
    if (myQuery != null) {
      if (log.isDebugEnabled())
        log.debug("Running Structure query {" + myQuery + "} for structure #" + myStructure + "\n" + Util.getForestDotsString(forest));
      // The patch is applied on every evaluation, right before execute.
      myQuery.setBackwardsCompatibilityPatch();
      myQuery.execute(forest, myUser, myOverrideSecurity, result);
    }
  }

  /**
   * Records which argument form was parsed; hasSjql is true exactly for the forms where the caller
   * supplied SJQL text.
   */
  public static enum QueryType {
    ARGS_0(false),
    ARGS_1_SJQL(true),
    ARGS_1_STRUCTURE(false),
    ARGS_2(true);

    private final boolean myHasSjql;

    QueryType(boolean sjql) {
      myHasSjql = sjql;
    }

    public boolean hasSjql() {
      return myHasSjql;
    }
  }
}
