package com.almworks.jira.structure.query;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.query.model.RelationBuilder;
import com.almworks.jira.structure.query.model.UnaryRelation;
import com.almworks.jira.structure.query.model.UnaryRelationMatcher;
import com.almworks.structure.commons.util.RowIssueCache;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ListOrderedMessageSetImpl;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The arguments of the {@code structure()} JQL function: a structure (by id or name; the default structure if left
 * out) and an S-JQL query (all rows if left out), parsed and checked for the user of the current {@link StructureAuth}
 * context, and run on the structure's forest to give the issues of the rows the query finds.
 */
public class StructureJqlFunctionArgs {
  private static final Logger log = LoggerFactory.getLogger(StructureJqlFunctionArgs.class);

  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final GenerationManager myGenerationManager;
  private final StructureQueryImpl.Services myServices;
  private final boolean myForExecution;

  private long myStructure;
  private StructureQueryImpl myQuery;
  private QueryType myQueryType;
  private String mySjqlParseProblemKey;

  private StructureJqlFunctionArgs(StructureManager structureManager, ForestService forestService,
    GenerationManager generationManager, StructureQueryImpl.Services services, boolean forExecution)
  {
    myStructureManager = structureManager;
    myForestService = forestService;
    myGenerationManager = generationManager;
    myServices = services;
    myForExecution = forExecution;
  }

  public static StructureJqlFunctionArgs forExecution(StructureManager structureManager, ForestService forestService,
    GenerationManager generationManager, StructureQueryImpl.Services services)
  {
    return new StructureJqlFunctionArgs(structureManager, forestService, generationManager, services, true);
  }

  public static StructureJqlFunctionArgs forValidation(StructureManager structureManager, ForestService forestService,
    GenerationManager generationManager, StructureQueryImpl.Services services)
  {
    return new StructureJqlFunctionArgs(structureManager, forestService, generationManager, services, false);
  }

  public MessageSet parseAndValidate(List<String> args) {
    MessageSet result = new MessageSetImpl();
    ListOrderedMessageSetImpl argMessages = new ListOrderedMessageSetImpl();
    ListOrderedMessageSetImpl structureMessages = new ListOrderedMessageSetImpl();

    // Unavailability takes priority: argument errors are returned only when there is none.
    checkStructureAccessible(result);

    long structure;
    StructureQueryImpl query;
    QueryType type;

    // Every branch sets structure, query and type; only the default branch leaves type null and
    // structure at -1.
    switch (args.size()) {
    case 0:
      structure = getDefaultStructure(argMessages);
      query = getDefaultQuery();
      type = QueryType.ARGS_0;
      break;
    case 1:
      String arg = args.get(0);
      // A single argument is tried first as a structure id or name, then as S-JQL.
      structure = getStructure(arg, structureMessages);
      query = getDefaultQuery();
      type = QueryType.ARGS_1_STRUCTURE;

      // Only an argument that fails as a structure is tried as S-JQL.
      if (structureMessages.hasAnyErrors()) {
        StructureQueryImpl maybeQuery = parseAndValidateSjql(arg, argMessages);
        // not valid S-JQL but names an existing structure: taken as the structure
        if (argMessages.hasAnyErrors() && structure > 0)
          break;
        // The argument is used as S-JQL on the default structure; a missing default adds its error
        // to argMessages.
        structure = getDefaultStructure(argMessages);
        query = maybeQuery;
        type = QueryType.ARGS_1_SJQL;
      }
      break;
    case 2:
      structure = getStructure(args.get(0), argMessages);
      query = parseAndValidateSjql(args.get(1), argMessages);
      type = QueryType.ARGS_2;
      break;
    default:
      addError(argMessages, "s.jql.error.bad-number-of-arguments");
      structure = -1;
      query = getDefaultQuery();
      type = null;
    }

    // When there are argument errors, the structure lookup messages come first. Otherwise they are
    // dropped: in the one-argument case the argument was read as valid S-JQL.
    if (argMessages.hasAnyErrors()) {
      structureMessages.addMessageSet(argMessages);
      argMessages = structureMessages;
    }
    // A non-empty result at this point holds the unavailability error, which replaces every
    // argument message.
    if (!result.hasAnyErrors())
      result = argMessages;

    // Stored even when there are errors, so the getters always reflect the latest call.
    myStructure = structure;
    myQuery = query;
    myQueryType = type;
    return result;
  }

  private StructureQueryImpl getDefaultQuery() {
    return new StructureQueryImpl(UnaryRelation.ALL, null, myServices);
  }

  private void addError(MessageSet mset, String key, Object... params) {
    mset.addErrorMessage(myServices.helper.getI18n().getText(key, params));
  }

  private void checkStructureAccessible(MessageSet msgs) {
    if (!StructureAuth.isSecurityOverridden() && !myServices.helper.isStructureAvailableToUser(StructureAuth.getUser()))
      addError(msgs, "s.jql.error.structure-unavailable");
  }

  private long getDefaultStructure(MessageSet msgs) {
    long defaultStructure = myServices.helper.getConfiguration().getDefaultStructureId(null);
    if (!myStructureManager.isAccessible(defaultStructure, PermissionLevel.VIEW))
      addError(msgs, "s.jql.error.no-default-structure");
    return defaultStructure;
  }

  /**
   * The id of the structure given by id or by name, or a non-positive number if no structure matches; the id of an
   * inaccessible structure is still returned, with the problem added to msgs.
   */
  private long getStructure(String structure, MessageSet msgs) {
    structure = Util.nn(structure);
    // Text that gives a positive number is taken as an id; anything else is looked up as a name.
    long id = Util.lv(structure.trim(), 0);
    if (id > 0) {
      if (!myStructureManager.isAccessible(id, PermissionLevel.VIEW))
        addError(msgs, "s.jql.error.bad-structure-id", String.valueOf(id));
    } else {
      // Unlike the id, the name is looked up untrimmed.
      List<Structure> matches = myStructureManager.getStructuresByName(structure, PermissionLevel.VIEW);
      if (matches.size() == 1)
        id = matches.get(0).getId();
      else if (matches.size() > 1)
        addError(msgs, "s.jql.error.too-many-structures", structure);
      else {
        addError(msgs, "s.jql.error.unknown-structure", structure);
        if (!StructureAuth.isSecurityOverridden()) {
          // the name is looked up again without permissions, so that the id can still be sanitised
          final String name = structure;
          matches = StructureAuth.sudo(() -> myStructureManager.getStructuresByName(name, PermissionLevel.VIEW));
          // The first match is used even when the name matches several structures.
          if (matches.size() > 0)
            id = matches.get(0).getId();
        }
      }
    }
    return id;
  }

  private StructureQueryImpl parseAndValidateSjql(String sjql, MessageSet mset) {
    try {
      // A null argument is parsed as "[]".
      sjql = Util.nnv(sjql, "[]");
      StructureQueryImpl query = new SjqlParser(sjql, myServices).query();
      mset.addMessageSet(query.validate());
      return query;
    } catch (StructureException e) {
      mset.addErrorMessage(e.getLocalizedMessage(StructureAuth.getUser()));
      if (e.getCause() instanceof SjqlParser.Problem)
        mySjqlParseProblemKey = ((SjqlParser.Problem) e.getCause()).getProblemKey();
      // On failure the all-rows query is returned, so callers never get null; the error in mset
      // marks the problem.
      return getDefaultQuery();
    }
  }

  public long getStructure() {
    return myStructure;
  }

  public String getStructureSanitized() {
    // The sanitized form is always the numeric id, never the name.
    return String.valueOf(myStructure);
  }

  @Nullable
  public StructureQueryImpl getStructureQuery() {
    return myQuery;
  }

  @Nullable
  public String getSjqlSanitized() {
    return myQuery == null ? null : myQuery.getSanitizedQueryString();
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
   * The issues of the rows that the query finds in the structure's forest (as the current user sees it), in forest
   * order. A structure whose forest cannot be read gives no issues.
   */
  public LongIterator eval() {
    ApplicationUser user = StructureAuth.getUser();
    // With security overridden, the forest is read without the user's permissions.
    ForestSpec spec = StructureAuth.isSecurityOverridden() ? ForestSpec.unsecuredStructure(myStructure)
      : ForestSpec.structure(myStructure, user);
    Forest forest;
    try {
      forest = myForestService.getForestSource(spec).getLatest().getForest();
    } catch (StructureException e) {
      log.warn("Cannot run Structure query {" + myQuery + "} on structure " + myStructure + ": " + e.getLocalizedMessage(user));
      // A forest read failure is logged and yields no issues instead of throwing.
      return LongIterator.EMPTY;
    }
    // Null only when parseAndValidate has not run; every branch there sets a query.
    if (myQuery == null)
      return LongIterator.EMPTY;
    if (log.isDebugEnabled())
      log.debug("Running Structure query {" + myQuery + "} for structure #" + myStructure);
    StructureQueryImpl query = withBackwardsCompatibilityPatch(myQuery);
    // Rows are mapped to their issue ids in forest order.
    return new RowIssueCache(myServices.rowManager).collectIssueIds(query.execute(forest).iterator(), new LongArray()).iterator();
  }

  /**
   * A query that is empty or only a list of issues finds those issues and what is under them in the structure, as
   * the function has always done.
   */
  private StructureQueryImpl withBackwardsCompatibilityPatch(StructureQueryImpl query) {
    // The matcher yields true only for an issue list; any other relation, including the empty one,
    // runs as written.
    if (!UnaryRelationMatcher.when(query.getRelation()).empty(false).issueList(true).otherwise(false))
      return query;
    // Example: a query listing issue A-1 becomes "A-1 or a descendant of it", keeping the original
    // query text.
    return RelationBuilder.queryImpl(myServices).issue.or().descendant.of.query(query).end(query.getQueryString());
  }

  /**
   * hasSjql says whether the call's arguments included an S-JQL query.
   */
  public enum QueryType {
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
