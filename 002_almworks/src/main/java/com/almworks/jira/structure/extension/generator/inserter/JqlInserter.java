package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.ActionHandlingGenerator;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.JQLUtil;
import com.almworks.jira.structure.extension.generator.GeneratorImplUtil;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts the issues that a JQL query finds (parameter {@code jql}), at most {@code limit} of them, in the query's
 * order, within the projects where Structure is enabled (module {@code inserter-jql}, the module that a JQL query's
 * forest and the templates create). The fragment is built again when a shown issue changes or a changed issue comes
 * to match the query ({@link GeneratorImplUtil#createJQLFragment}). A move among its rows changes nothing here (the
 * query places them), so a move that another generator turns into a change (a grouper's) goes through.
 */
public class JqlInserter extends AbstractGenerator.Inserter implements ActionHandlingGenerator.Inserter {
  private static final Logger logger = LoggerFactory.getLogger(JqlInserter.class);
  public static final String PARAM_JQL = "jql";
  public static final String PARAM_LIMIT = "limit";
  public static final int DEFAULT_LIMIT = 1000;

  protected final StructurePluginHelper myHelper;
  protected final JqlQueryParser myQueryParser;
  private final SearchService mySearchService;
  private final ProjectScopeCache myScopeCache;

  public JqlInserter(StructurePluginHelper helper, JqlQueryParser queryParser, SearchService searchService,
    ProjectScopeCache scopeCache)
  {
    myHelper = helper;
    myQueryParser = queryParser;
    mySearchService = searchService;
    myScopeCache = scopeCache;
  }

  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context, @NotNull ItemForestBuilder builder) {
    String jql = StructureUtil.getSingleParameter(parameters, PARAM_JQL);
    // A blank query inserts nothing.
    if (StringUtils.isBlank(jql))
      return;
    int limit = Math.max(0, StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, PARAM_LIMIT), DEFAULT_LIMIT));
    try {
      GeneratorImplUtil.createJQLFragment(myQueryParser.parseQuery(jql), limit, context, builder, myHelper, myScopeCache);
    } catch (JqlParseException e) {
      logger.debug("Parse exception (" + jql + "): " + e);
    } catch (SearchException e) {
      logger.warn("Search exception", e);
    }
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    form.put(PARAM_JQL, StructureUtil.getSingleParameter(parameters, PARAM_JQL));
    form.put(PARAM_LIMIT, StructureUtil.getSingleParameterInteger(parameters, PARAM_LIMIT));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    return mapOf(
      PARAM_JQL, JQLUtil.getJQLParameter(form, PARAM_JQL, errors, myHelper.getI18n(), myQueryParser, mySearchService, false),
      PARAM_LIMIT, StructureUtil.getSingleParameterInteger(form, PARAM_LIMIT));
  }

  @Override
  public ActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    return new ActionHandler.InserterActionHandler() {
      @Override
      public void addFragment(@NotNull ItemForest fragment, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.jql.block.add"));
      }

      @Override
      public void moveRow(@NotNull StructureRow row, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
        context.effect(EmptyEffect.INSTANCE, null);
      }

      @Override
      public void removeRow(@NotNull StructureRow row, @NotNull StructureGenerator.HandlingContext context) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.jql.block.remove"));
      }

      @Override
      public String getAddOptionDescription() {
        return getMoveOptionDescription();
      }

      @Override
      public String getMoveOptionDescription() {
        return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.jql.option.move");
      }
    };
  }
}
