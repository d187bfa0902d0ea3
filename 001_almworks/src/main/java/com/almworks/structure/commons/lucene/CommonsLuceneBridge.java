/*
 * Routes Lucene-dependent operations to one of two bridge implementations, chosen by probing the
 * Lucene classes present at runtime. IS_LUCENE7 tests whether org.apache.lucene.search.Collector
 * is an interface. LUCENE_BRIDGE then instantiates the matching LuceneBridge class by name through
 * reflection, and each public static method passes its arguments unchanged to that instance.
 * createSearchProviderBridge uses the same flag to build a SearchProviderBridge, whose constructor
 * arguments differ between the two versions. Because both choices read one flag, the search bridge
 * and the Lucene bridge target the same version.
 */
package com.almworks.structure.commons.lucene;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.almworks.structure.compat.lucene.LuceneBridge;
import com.almworks.structure.compat.lucene.SearchProviderBridge;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.datetime.LocalDate;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.query.clause.Property;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;

import java.util.Date;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.ObjLongConsumer;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonsLuceneBridge {
  private static final Logger logger = LoggerFactory.getLogger(CommonsLuceneBridge.class);
  /**
   * A Collector interface selects the 7.3 variant and a Collector class selects the 3.3 variant.
   * If the class cannot be loaded at all, the error is logged and the 7.3 variant is assumed, so
   * LuceneBridgeV7 is still chosen.
   */
  private static final StrongLazyReference<Boolean> IS_LUCENE7 = StrongLazyReference.create(() -> {
    try {
      Class<?> collectorClass = Class.forName("org.apache.lucene.search.Collector");
      if (collectorClass.isInterface()) {
        logger.info("Using Lucene commons classes for version 7.3");
        return true;
      } else {
        logger.info("Using Lucene commons classes for version 3.3");
        return false;
      }
    } catch (ClassNotFoundException e) {
      logger.error("Can't load org.apache.lucene.search.Collector", e);
      return true;
    }
  });

  /**
   * The implementation is named as a string and loaded reflectively, so only the class matching
   * the detected version is loaded. A failure here surfaces as StructureRuntimeException from the
   * public method that calls get().
   */
  private static final StrongLazyReference<LuceneBridge> LUCENE_BRIDGE = StrongLazyReference.create(() -> {
    String className =
            IS_LUCENE7.get() ? "com.almworks.structure.compat.lucene7.LuceneBridgeV7" :
            "com.almworks.structure.compat.lucene3.LuceneBridgeV3";

    return (LuceneBridge)instantiate(className);
  });

  /**
   * Resolves the class by name and passes args on to CommonHacks.instantiate. Any exception,
   * including ClassNotFoundException, is rethrown as StructureRuntimeException with the class name
   * in the message.
   */
  private static Object instantiate(final String className, final Object... args) {
    try {
      Class<?> clazz = Class.forName(className);
      return CommonHacks.instantiate(clazz, args);
    } catch (Exception e) {
      throw new StructureRuntimeException("Can't instantiate " + className, e);
    }
  }

  public static org.apache.lucene.search.Collector createLinkCollector(LongArray unprocessedParents, String indexValuePrefix, int issueIdStart, BiConsumer<Long, Long> childParentIdConsumer) {
    return LUCENE_BRIDGE.get().createLinkCollector(unprocessedParents, indexValuePrefix, issueIdStart, childParentIdConsumer);
  }

  /**
   * Creates a {@link Collector} that iterates over found documents, load all Lucene fields specified by
   * <code>fieldsToLoad</code> and calls <code>docConsumer</code> for each loaded document with the doc itself
   * and its issue id
   *
   * @param docConsumer the function that takes document and its externalId as arguments
   * @param fieldsToLoad a list of fields that must be loaded from the index
   * @return {@link Collector}
   */
  public static org.apache.lucene.search.Collector createIssueHitCollector(ObjLongConsumer<Document> docConsumer, final String... fieldsToLoad) {
    return LUCENE_BRIDGE.get().createIssueHitCollector(docConsumer, fieldsToLoad);
  }

  public static BooleanQuery createBooleanQuery(Map<org.apache.lucene.search.Query, BooleanClause.Occur> clausesWithOccurrence) {
    return LUCENE_BRIDGE.get().createBooleanQuery(clausesWithOccurrence);
  }

  public static TerminalClause createTerminalClause(String propertyKey, com.atlassian.query.operator.Operator operator, Operand operand, Property property) {
    return LUCENE_BRIDGE.get().createTerminalClause(propertyKey, operator, operand, property);
  }

  public static IndexSearcher getSearcher(SearchProviderFactory searchProviderFactory, String indexName) {
    return LUCENE_BRIDGE.get().getSearcher(searchProviderFactory, indexName);
  }

  public static Date stringToDate(String queryValue) {
    return LUCENE_BRIDGE.get().stringToDate(queryValue);
  }

  public static LocalDate stringToLocalDate(String queryValue) {
    return LUCENE_BRIDGE.get().stringToLocalDate(queryValue);
  }

  /**
   * Package-private entry point used by DelegateSearchProviderBridge. The 7.3 variant receives
   * both searchProvider and searchService, while the 3.3 variant receives only searchProvider, so
   * searchService is ignored on 3.3.
   */
  static SearchProviderBridge createSearchProviderBridge(SearchProvider searchProvider, SearchService searchService) {
    if (IS_LUCENE7.get()) {
      return (SearchProviderBridge)instantiate("com.almworks.structure.compat.lucene7.SearchProviderBridgeV7",
              searchProvider, searchService);
    } else {
      return (SearchProviderBridge)instantiate("com.almworks.structure.compat.lucene3.SearchProviderBridgeV3",
              searchProvider);
    }
  }

  /**
   * Groups number parsing; stringToLong hands the string to the numberToolsParse of the
   * version-specific bridge selected above.
   */
  public static class NumberTools {
    public static final int STR_SIZE = 14;

    public static long stringToLong(String str) {
      return LUCENE_BRIDGE.get().numberToolsParse(str);
    }
  }
}
