/*
 * Gathers static helpers used across the Structure plugin for Jira: string and HTML trimming,
 * query-string and cookie handling, lookups of issue types, projects and workflows, JQL query
 * building, Java deserialization, lock and reentrancy guards, collection builders and debug text
 * for forests and integer maps. Most methods are stateless and independent, each taking everything
 * it needs as arguments; the only mutable shared state is the lazily cached plugin version.
 * Several helpers feed others: decodeList backs the id-query parsers, sort backs
 * orderByTransformer, startsWith and the entity table back trimHtml, and nDigits sizes the columns
 * in the debug formatters.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntObjIterator;
import com.almworks.integers.IntObjMap;
import com.almworks.integers.IntegersUtils;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongParallelList;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSetBuilder;
import com.almworks.integers.LongSortedSet;
import com.almworks.integers.func.IntIntProcedure;
import com.almworks.integers.func.IntIntToInt;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.LoggingUtils;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.ConstantsNameComparator;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.plugin.webfragment.SimpleLinkManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkSection;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.StampedLock;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

public class Util extends CommonUtil {
  private static final Logger logger = LoggerFactory.getLogger(Util.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  public static final String STRUCTURE_PLUGIN_KEY = "com.almworks.jira.structure";
  public static final String NAVIGATION_HINT_COOKIE = "structure3.navigation.hint";
  public static final String I18N_CLASS = "i18n.StructureMessages";

  public static final int DEFAULT_DROPDOWN_ITEMS = 10;

  /**
   * Milliseconds in one day, 24 × 60 × 60 × 1000 = 86,400,000, computed in long arithmetic.
   */
  public static final long DAY = 24L * 60L * 60L * 1000L;
  public static final String CONFLUENCE_PAGE = "com.almworks.structure.pages:type-confluence-page";

  public static final Util INSTANCE = new Util();
  public static final La<String, String> URL_DECODE = new La<String, String>() {
    @Override
    public String la(String argument) {
      // If decoding throws, for example on a malformed percent escape, the argument is returned
      // undecoded instead of failing; null passes through as null.
      try {
        return argument == null ? null : URLDecoder.decode(argument, "UTF-8");
      } catch (Exception e) {
        return argument;
      }
    }
  };

  public static final La<String, String> HTML_ENCODE = new La<String, String>() {
    @Override
    public String la(String argument) {
      return argument == null ? null : TextUtils.htmlEncode(argument);
    }
  };

  /**
   * Maximum lengths handed to StringUtils.abbreviate by abbreviate and abbreviateLong; results,
   * including the ellipsis that method adds, do not exceed them.
   */
  public static final int MAX_LABEL_LENGTH = 40;
  public static final int MAX_LABEL_LENGTH_LONG = 70;

  public static final Util.ToUpperCase TO_UPPER_CASE = new Util.ToUpperCase();

  public static final La<IntIterable, String> INTS_TO_SHORT_STRING = new La<IntIterable, String>() {
    @Override
    public String la(IntIterable i) {
      return IntCollections.append(null, i).toString();
    }
  };

  public static final La<LongIterable, String> LONGS_TO_SHORT_STRING = new La<LongIterable, String>() {
    @Override
    public String la(LongIterable i) {
      return LongCollections.append(null, i).toString();
    }
  };

  /**
   * Renders the entry at the iterator's current position as "key: value", so it must be applied
   * while the iterator points at an entry.
   */
  public static final La<IntObjIterator<?>, String> INT_OBJ_ITERATOR_TO_STRING = new La<IntObjIterator<?>, String>() {
    @Override
    public String la(IntObjIterator<?> it) {
      return it.left() + ": " + it.right();
    }
  };

  public static final La<LongObjIterator<?>, String> LONG_OBJ_ITERATOR_TO_STRING = new La<LongObjIterator<?>, String>() {
    @Override
    public String la(LongObjIterator<?> it) {
      return it.left() + ": " + it.right();
    }
  };

  public static final Object[] EMPTY_OBJECTS = new Object[0];

  /**
   * An endless sequence of separators: an empty string first, then ", " forever, so taking one
   * before each item yields "a, b, c". Every call to iterator() starts over, which
   * longParallelListToString relies on for each tuple.
   */
  public static final Iterable<String> COMMA_SEPARATOR = Iterables.concat(Collections.singleton(""), Iterables.cycle(", "));

  /**
   * Closes in reverse list order, so the last opened stream closes first; null slots are skipped
   * and close failures are swallowed by closeQuietly. Any other type trips the assertion only when
   * assertions are enabled and is otherwise ignored.
   */
  public static void close(List<?> closables) {
    for (int i = closables.size() - 1; i >= 0; i--) {
      Object c = closables.get(i);
      if (c == null)
        continue;
      if (c instanceof InputStream) {
        IOUtils.closeQuietly((InputStream) c);
      } else if (c instanceof OutputStream) {
        IOUtils.closeQuietly((OutputStream) c);
      } else {
        assert false : c.getClass();
      }
    }
  }

  /**
   * Closes the result set before its statement; a failure on the first is logged and does not stop
   * the second. Either argument may be null.
   */
  public static void close(@Nullable Statement st, @Nullable ResultSet rs) {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException e) {
        logger.warn("close problem", e);
      }
    }
    if (st != null) {
      try {
        st.close();
      } catch (SQLException e) {
        logger.warn("close problem", e);
      }
    }
  }

  public static String ntrim(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * Removes the first "name=value" pair from a query string and returns the rest, appending the
   * value to valueBuffer when one is given; both "&" and the escaped "&amp;" count as separators.
   * Example: "a=1&b=2&c=3" with "b": the prefix "b=" is found at k=4, the value runs from 6 to the
   * '&' at 7, so "2" is appended; before "a=1&" loses its '&', after "&c=3" loses its '&', and the
   * result is "a=1&c=3". Null, empty or queries without the name come back unchanged.
   */
  public static String extractQueryParameter(String query, String parameterName, StringBuilder valueBuffer) {
    if (query == null || query.length() == 0)
      return query;
    String prefix = parameterName + '=';
    int k = query.indexOf(prefix);
    if (k < 0)
      return query;
    int vs = k + prefix.length();
    // When no '&' follows, ve is -1, which is below vs, so the value runs to the end of the string
    // and nothing remains after it.
    int ve = query.indexOf('&', vs);
    if (valueBuffer != null)
      valueBuffer.append(ve >= vs ? query.substring(vs, ve) : query.substring(vs));
    String after = ve >= vs ? query.substring(ve) : "";
    String before = query.substring(0, k);
    if (before.endsWith("&"))
      before = before.substring(0, before.length() - 1);
    else if (before.endsWith("&amp;"))
      before = before.substring(0, before.length() - 5);
    if (after.startsWith("&amp;"))
      after = after.substring(5);
    else if (after.startsWith("&"))
      after = after.substring(1);
    // If the removed pair was first or last, only one side remains and no separator is added back;
    // removing the only pair yields "".
    if (before.length() == 0)
      return after;
    else if (after.length() == 0)
      return before;
    else
      return before + "&" + after;
  }

  public static Cookie createCookie(String name, String value, HttpServletRequest currentRequest) {
    Cookie cookie = new Cookie(name, value);
    cookie.setPath(cookiePathFor(currentRequest));
    return cookie;
  }

  /**
   * Cookies are scoped to the context path with a trailing slash: null or "" give "/", and "/jira"
   * gives "/jira/".
   */
  public static String cookiePathFor(HttpServletRequest httpServletRequest) {
    String requestPath = httpServletRequest.getContextPath();
    if (requestPath == null || requestPath.length() == 0)
      return "/";
    if (!requestPath.endsWith("/")) {
      requestPath += "/";
    }
    return requestPath;
  }

  /**
   * The non-breaking space entity in its named, decimal and hexadecimal spellings; trimHtml strips
   * these together with plain whitespace.
   */
  private static final String[] HTML_WHITESPACE_ENTITIES = new String[] {"&nbsp;", "&#160;", "&#xA0;"};

  /**
   * Keeps every element that is not a Version and keeps a Version only if JiraFunc.VERSION_ACTIVE
   * accepts it; used to drop inactive versions from version custom field values.
   */
  private static final La<Object, Boolean> NOT_INACTIVE_VERSION = new La<Object, Boolean>() {
    @Override
    public Boolean la(Object argument) {
      if (argument instanceof Version)
        return JiraFunc.VERSION_ACTIVE.la((Version) argument);
      return Boolean.TRUE;
    }
  };

  public static int getMaxDropdownItems(ApplicationProperties p) {
    int maxItems = DEFAULT_DROPDOWN_ITEMS;
    try {
      // Integer.parseInt also throws NumberFormatException on null, so a missing property falls
      // back to the default of 10 just as a malformed one does.
      maxItems = Integer.parseInt(p.getDefaultBackedString("jira.max.issue.filter.dropdown.items"));
    } catch (NumberFormatException e) {
      logger.warn("Incorrect format of property 'jira.max.issue.filter.dropdown.items'.  Should be a number.");
    }
    return maxItems;
  }

  /**
   * Collects the links of every section at the "opsbar-operations" location while ignoring the
   * links' conditions. The issueId parameter is the literal "{0}", so the links come out with that
   * placeholder instead of a concrete issue id.
   */
  public static List<SimpleLink> getIssueOperations(ApplicationUser user, HttpServletRequest request) {
    List<SimpleLink> links = new ArrayList<SimpleLink>();
    Map<String, Object> params = ImmutableMap.<String, Object>of("issueId", "{0}");
    JiraHelper helper = new JiraHelper(request, null, params);
    SimpleLinkManager lm = JiraComponents.getComponentOfType(SimpleLinkManager.class);
    assert lm != null : "Cannot get simple link manager";
    List<SimpleLinkSection> sections = lm.getSectionsForLocation("opsbar-operations", user, helper);
    for (SimpleLinkSection section : sections)
      links.addAll(lm.getLinksForSectionIgnoreConditions(section.getId(), user, helper));
    return links;
  }

  /**
   * Splits by a regular expression, trims each piece and adds only non-empty ones to target, which
   * is returned for chaining; null or empty input leaves target as it was.
   */
  public static <T extends Collection<String>> T splitTrim(String s, String splitRegexp, T target) {
    if (s != null && s.length() != 0) {
      String[] vv = s.split(splitRegexp);
      for (String v : vv) {
        if (v != null && (v = v.trim()).length() != 0)
          target.add(v);
      }
    }
    return target;
  }

  public static void reputFormActionContextParametersInto(Map<String, Object> params) {
    Map pm = ActionContext.getParameters();
    if (pm != null)
      params.putAll(pm);
    // Raw parameters are copied first and single-value parameters second, so for a key present in
    // both the single value overwrites the raw entry.
    Map<Object, ?> sgv = ActionContext.getSingleValueParameters();
    if (sgv != null)
      for (Map.Entry<Object, ?> e : sgv.entrySet()) {
        String key = String.valueOf(e.getKey());
        String value = StructureUtil.getSingleParameter(sgv, key);
        params.put(key, value);
      }
  }

  /**
   * Splits on commas, trims each piece, skips empty pieces and drops null results of the factory.
   * Example: " 1, ,2," calls the factory with "1" and "2" only. Null or empty input returns an
   * immutable empty list rather than a new one.
   */
  public static <T> List<T> decodeList(String listString, Function<String, T> factory) {
    if (listString == null || listString.length() == 0)
      return Collections.emptyList();
    List<T> r = new ArrayList<T>();
    String[] pieces = listString.split(",");
    for (String piece : pieces) {
      piece = piece.trim();
      if (piece.length() != 0) {
        T element = factory.apply(piece);
        if (element != null)
          r.add(element);
      }
    }
    return r;
  }

  /**
   * Nulls are removed from the copy before sorting because natural ordering cannot compare them;
   * the input collection is not modified.
   */
  public static <T extends Comparable<? super T>> List<T> sortedList(Collection<T> collection) {
    List<T> list = new ArrayList<T>(collection);
    for (Iterator<T> it = list.iterator(); it.hasNext();) {
      if (it.next() == null) {
        it.remove();
      }
    }
    Collections.sort(list);
    return list;
  }

  /**
   * Sorts orderBy with the comparator and applies every swap to sortAlso at the same indices, so
   * paired elements stay aligned. sortAlso may be longer, and its elements past orderBy.size()
   * stay in place; a shorter sortAlso is rejected up front.
   */
  public static <R, T> void sort(final List<R> orderBy, final Comparator<R> comparator, final List<T> sortAlso) {
    if (orderBy.size() > sortAlso.size())
      throw new IllegalArgumentException();
    IntegersUtils.quicksort(orderBy.size(), new IntIntToInt() {
      @Override
      public int invoke(int a, int b) {
        return comparator.compare(orderBy.get(a), orderBy.get(b));
      }
    }, new IntIntProcedure() {
      @Override
      public void invoke(int a, int b) {
        StructureUtil.swap(orderBy, a, b);
        StructureUtil.swap(sortAlso, a, b);
      }
    });
  }

  /**
   * Moves the element so it ends up right after the element that was at afterIndex before the
   * move. Example: [a,b,c,d] with index 0 and afterIndex 2 gives [b,c,a,d]; with index 3 and
   * afterIndex 0, d is removed, afterIndex is bumped to 1 because the removed slot lay after it,
   * and the result is [a,d,b,c].
   */
  public static <T> void moveElementAfter(@NotNull List<T> list, int index, int afterIndex) {
    T elem = list.remove(index);
    if (index > afterIndex)
      ++afterIndex;
    list.add(afterIndex, elem);
  }

  /**
   * Issue types from all projects are merged by id, so a type used by several projects appears
   * once, then sorted with ConstantsNameComparator.
   */
  public static List<IssueType> getIssueTypesForProjects(List<Project> projects, final IssueTypeSchemeManager itm) {
    Map<String, IssueType> alltypes = new HashMap<String, IssueType>(512);
    projects.forEach(project ->
      itm.getIssueTypesForProject(project).forEach(type -> {
        IssueType type1 = alltypes.put(type.getId(), type);
      }));
    ArrayList<IssueType> r = new ArrayList<IssueType>(alltypes.values());
    r.sort(ConstantsNameComparator.COMPARATOR);
    return r;
  }

  /**
   * A null or empty query returns no types, "*" returns every type of the given projects, and
   * anything else is read as a comma-separated list of issue type ids that filters that set; ids
   * not among the projects' types are ignored.
   */
  public static List<IssueType> getTypesByIdQuery(List<Project> projects, String typesQuery, IssueTypeSchemeManager itm) {
    if (typesQuery == null || typesQuery.length() == 0)
      return Collections.emptyList();

    List<IssueType> types = getIssueTypesForProjects(projects, itm);
    if (!"*".equals(typesQuery)) {
      List<String> tids = Util.decodeList(typesQuery, La.self());
      types = JiraFunc.ISSUECONSTANT_ID.supply(La.inCollection(tids)).filter(types);
    }

    return types;
  }

  /**
   * Same query rules as getTypesByIdQuery, but for project ids parsed as longs and matched against
   * allProjects; "*" returns allProjects itself.
   */
  public static List<Project> getProjectsByPidQuery(String projectsQuery, List<Project> allProjects) {
    if (projectsQuery == null || projectsQuery.length() == 0)
      return Collections.emptyList();
    if (!"*".equals(projectsQuery)) {
      List<Long> pids = Util.decodeList(projectsQuery, StructureUtil.STRING_LONG);
      allProjects = JiraFunc.PROJECT_ID.supply(La.inCollection(pids)).filter(allProjects);
    }
    return allProjects;
  }

  /**
   * For each project, every requested issue type contributes its mapped workflow name; if any type
   * has no mapping, the default entry stored under the null key is added once. Names go into a
   * set, so a workflow shared by several projects or types is looked up once; projects without a
   * map and names the WorkflowManager cannot resolve are skipped. Result order follows the set,
   * not the input.
   */
  public static List<JiraWorkflow> getWorkflows(Collection<Project> projects, Collection<IssueType> types, WorkflowSchemeManager wsm, WorkflowManager wm) {
    Set<String> names = new HashSet<String>();
    for (Project project : projects) {
      Map<String, String> map = wsm.getWorkflowMap(project);
      if (map == null)
        continue;
      boolean useDefault = false;
      for (IssueType type : types) {
        String name = map.get(type.getId());
        if (name != null && name.length() > 0) {
          names.add(name);
        } else {
          useDefault = true;
        }
      }
      if (useDefault) {
        String defaultName = map.get(null);
        if (defaultName != null && defaultName.length() > 0)
          names.add(defaultName);
      }
    }
    if (names.isEmpty()) {
      return Collections.emptyList();
    } else {
      ArrayList<JiraWorkflow> r = new ArrayList<JiraWorkflow>(names.size());
      for (String name : names) {
        JiraWorkflow workflow = wm.getWorkflow(name);
        if (workflow != null) {
          r.add(workflow);
        }
      }
      return r;
    }
  }

  public static String formatErrorCollection(ErrorCollection ec) {
    return formatErrorCollection(new StringBuilder(), ec).toString();
  }

  /**
   * Joins only the general error messages with ", ", leaving field errors out; a null collection
   * or message list leaves the builder unchanged.
   */
  public static StringBuilder formatErrorCollection(StringBuilder builder, ErrorCollection collection) {
    if (collection != null) {
      Collection<String> errorMessages = collection.getErrorMessages();
      if (errorMessages != null) {
        String prefix = "";
        for (String errorMessage : errorMessages) {
          builder.append(prefix).append(errorMessage);
          prefix = ", ";
        }
      }
    }
    return builder;
  }

  /**
   * Builds a sorted set of distinct values from all lists. When exactly one list is non-empty it
   * is sorted and deduplicated on its own; a LongSetBuilder is created only once a second
   * non-empty list appears. Null or empty lists are skipped, a null array returns null, and having
   * no non-empty list returns LongSet.EMPTY.
   */
  public static LongSortedSet union(LongList... lists) {
    if (lists == null)
      return null;
    LongList union = null;
    LongSetBuilder builder = null;
    for (LongList list : lists) {
      if (list == null || list.isEmpty())
        continue;
      if (union == null) {
        union = list;
      } else {
        if (builder == null) {
          builder = new LongSetBuilder();
          builder.addAll(union);
        }
        builder.addAll(list);
      }
    }
    if (builder != null)
      return LongListSet.setFromSortedUniqueList(builder.toList());
    if (union == null)
      return LongSet.EMPTY;
    return LongListSet.setFromSortedUniqueList(LongCollections.toSortedUnique(union));
  }

  @NotNull
  public static String getTextInJiraDefaultLocale(String key, Object ... arguments) {
    return StructureUtil.getText(null, null, key, arguments);
  }

  @NotNull
  public static String getText(@Nullable Locale locale, String textKey, Object... messageParameters) {
    return StructureUtil.getText(locale, null, textKey, messageParameters);
  }

  /**
   * Null unboxes to 0 instead of throwing.
   */
  public static long toLong(Integer value) {
    if (value == null)
      return 0;
    return value;
  }

  public static <T> boolean equals(T o1, T o2) {
    return Objects.equals(o1, o2);
  }

  /**
   * ANDs the where clauses of all queries in order and merges their sort orders, keeping only the
   * first sort seen for each field. Example: one query sorted by priority descending and another
   * by priority ascending then key give priority descending, then key. A query without a where
   * clause or order-by contributes only what it has.
   */
  public static Query conjunction(Query... queries) {
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
    JqlClauseBuilder where = builder.where();
    List<SearchSort> sorts = new ArrayList<SearchSort>();
    for (Query query : queries) {
      Clause whereClause = query.getWhereClause();
      if (whereClause != null) {
        where.and().addClause(whereClause);
      }
      OrderBy orderBy = query.getOrderByClause();
      if (orderBy != null) {
        for (SearchSort s1 : orderBy.getSearchSorts()) {
          if (s1 == null)
            continue;
          boolean alreadySorted = false;
          for (SearchSort s2 : sorts) {
            if (equals(s2.getField(), s1.getField())) {
              alreadySorted = true;
              break;
            }
          }
          if (!alreadySorted) {
            sorts.add(s1);
          }
        }
      }
    }
    if (!sorts.isEmpty())
      builder.orderBy().setSorts(sorts);
    return builder.buildQuery();
  }

  /**
   * Adds an issue type condition on the sub-task types: with include it matches those types,
   * without it the condition is negated through not(). When Jira defines no sub-task types,
   * include adds issueType = "-3" and exclude returns the builder unchanged.
   */
  public static JqlClauseBuilder addSubtasksCondition(JqlClauseBuilder builder, boolean include, ConstantsManager constantsManager) {
    Collection<IssueType> types = constantsManager.getSubTaskIssueTypeObjects();
    if (types.isEmpty()) {
      if (include)
        return builder.issueType().eq("-3");
      else
        return builder;
    }
    Long[] ids = types.stream().map(type -> StructureUtil.lv(type.getId(), -3L)).toArray(Long[]::new);
    assert ids.length > 0 : types;
    if (!include)
      builder = builder.not();
    return builder.addNumberCondition(SystemSearchConstants.forIssueType().getJqlClauseNames().getPrimaryName(), ids);
  }

  /**
   * Builds a standalone query that excludes sub-task issue types.
   */
  public static Query getNotSubtaskQuery(ConstantsManager constantsManager) {
    return addSubtasksCondition(JqlQueryBuilder.newClauseBuilder(), false, constantsManager).buildQuery();
  }

  /**
   * True only for arrays of at least two bytes whose first two bytes equal the fixed header tested
   * here.
   */
  public static boolean isSerializedSomething(byte[] bytes) {
    return bytes.length >= 2 && bytes[0] == (byte) 0xac && bytes[1] == (byte) 0xed;
  }

  public static <T> T bytesToObject(byte[] data, Class<T> clazz) {
    return bytesToObject(data, clazz, null);
  }

  /**
   * Reads one object and casts it to clazz. renameMap maps a class name found in the stream to a
   * substitute descriptor, so data written under one class name can be read into another. Any
   * failure, including a failed cast, is handed to LoggingUtils.warnExceptionIfDebug and yields
   * null, as does null data.
   */
  public static <T> T bytesToObject(byte[] data, Class<T> clazz, Map<String, ObjectStreamClass> renameMap) {
    if (data == null)
      return null;
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    try {
      ObjectInputStream stream = new ObjectInputStream(in) {
        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
          ObjectStreamClass r = super.readClassDescriptor();
          if (r != null && renameMap != null) {
            ObjectStreamClass substitute = renameMap.get(r.getName());
            if (substitute != null)
              r = substitute;
          }
          return r;
        }
      };
      Object obj = stream.readObject();
      stream.close();
      in.close();
      return clazz.cast(obj);
    } catch (Exception e) {
      LoggingUtils.warnExceptionIfDebug(logger, "deserializing " + clazz.getName(), e);
      return null;
    }
  }

  /**
   * Null becomes "", and longer strings are cut to 40 characters including the ellipsis added by
   * StringUtils.abbreviate.
   */
  public static String abbreviate(String s) {
    if (s == null) return "";
    return StringUtils.abbreviate(s, MAX_LABEL_LENGTH);
  }

  public static String abbreviateLong(String s) {
    if (s == null) return "";
    return StringUtils.abbreviate(s, MAX_LABEL_LENGTH_LONG);
  }

  public static String htmlEncode(String s) {
    return TextUtils.htmlEncode(s);
  }

  public static String htmlEncodeAndBr(String s) {
    return TextUtils.br(TextUtils.htmlEncode(s));
  }

  /**
   * Abbreviates before encoding, so the limit counts raw characters and entities added by encoding
   * can make the result longer.
   */
  public static String htmlAbbreviate(String value) {
    return htmlEncode(abbreviate(value));
  }

  public static String htmlAbbreviateLong(String value) {
    return htmlEncode(abbreviateLong(value));
  }

  public static String emptySpan(String... classes) {
    return "<span class=\"" + Joiner.on(" ").join(classes) + "\"></span>";
  }

  @NotNull
  public static String abbreviateName(@Nullable String name) {
    return StringUtils.abbreviate(StructureUtil.nn(name), 190);
  }

  /**
   * Matches cookie names ignoring case and returns the first match; a null request, a null name or
   * no cookies give null.
   */
  @Nullable
  public static String getCookieValue(@Nullable HttpServletRequest request, @Nullable String name) {
    if (request == null || name == null)
      return null;
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
      for (Cookie cookie : cookies)
        if (cookie != null && name.equalsIgnoreCase(cookie.getName()))
          return cookie.getValue();
    return null;
  }

  private static volatile String ourPluginVersion;

  /**
   * Cached after the first successful lookup in a volatile field, so other threads see it.
   * Concurrent first calls may each look it up, and a null result is not cached, so the lookup
   * repeats until it returns a version.
   */
  @Nullable
  public static String getStructureVersion() {
    String r = ourPluginVersion;
    if (r == null)
      ourPluginVersion = r = CommonUtil.getPluginVersion(STRUCTURE_PLUGIN_KEY);
    return r;
  }

  /**
   * Renders the column inside JiraComponents.withThreadContextClassLoaderOf for the item; any
   * exception or linkage error gives "" instead. With a set given, a warning is logged only the
   * first time a field id fails, since add returns false for ids already present; with null, every
   * failure is logged.
   */
  @NotNull
  public static String getHtmlSafe(final ColumnLayoutItem item, @SuppressWarnings("rawtypes") final Map displayParams, final Issue issue, @Nullable final Set<String> thrownExceptionKeys) {
    if (item == null || issue == null)
      return "";
    return JiraComponents.withThreadContextClassLoaderOf(item, new CallableE<String, RuntimeException>() {
      @Override
      public String call() {
        try {
          return item.getHtml(displayParams, issue);
        } catch (Exception|LinkageError e) {
          try {
            NavigableField field = item.getNavigableField();
            String fieldId = field.getId();
            if (thrownExceptionKeys == null || thrownExceptionKeys.add(fieldId)) {
              logger.warn("error rendering field " + field.getName() + "(" + fieldId + ") for issue " + issue.getKey(), e);
            }
          } catch (Exception|LinkageError t) {
            logger.warn("Error on handling throwable", t);
          }
          return "";
        }
      }
    });
  }

  @NotNull
  public static String trimHtml(@Nullable String html) {
    if (html == null)
      return "";
    int length = html.length();
    int start = 0;
    // Leading whitespace and the nbsp entities may interleave, as in " &nbsp; x", so each match
    // restarts the scan from the new position.
    l1:
    while (start < length) {
      if (isWhitespace(html.charAt(start))) {
        start++;
        continue;
      }
      for (String ws : HTML_WHITESPACE_ENTITIES)
        if (startsWith(html, start, ws)) {
          start += ws.length();
          continue l1;
        }
      break;
    }
    // The loop stops once end falls below start, so the right scan never re-reads what the left
    // scan consumed; for input made only of blanks, end is start - 1 and the substring is "".
    int end = length - 1;
    l2:
    while (end >= start) {
      if (isWhitespace(html.charAt(end))) {
        end--;
        continue;
      }
      for (String ws : HTML_WHITESPACE_ENTITIES) {
        int l = ws.length();
        // An entity must end exactly at end, so the match is tried at end - l + 1; startsWith
        // returns false when that position is negative.
        if (startsWith(html, end - l + 1, ws)) {
          end -= l;
          continue l2;
        }
      }
      break;
    }
    return html.substring(start, end + 1);
  }

  /**
   * The ASCII whitespace set: space, tab, line feed, form feed, carriage return and vertical tab.
   * Non-breaking spaces are not included; trimHtml handles them as entities.
   */
  private static boolean isWhitespace(char c) {
    switch (c) {
    case (char) 0x20:
    case (char) 0x0009:
    case (char) 0x000A:
    case (char) 0x000C:
    case (char) 0x000D:
    case (char) 0x000B:
      return true;
    }
    return false;
  }

  /**
   * Character.isWhitespace does not count these three no-break spaces, so isBlank checks them
   * separately.
   */
  public static boolean isNBSP(char c) {
    switch (c) {
    case 0x00A0: // NO-BREAK SPACE [NBSP]
    case 0x202F: // NARROW NO-BREAK SPACE [NNBSP]
    case 0x2007: // FIGURE SPACE [FCSP]
    // should we cut 0x00AD SOFT HYPHEN [SHY] too?
      return true;
    }
    return false;
  }

  /**
   * Null, empty, or made only of whitespace and no-break spaces gives true; for example a string
   * of a no-break space followed by a space is blank.
   */
  public static boolean isBlank(CharSequence cs) {
    int strLen;
    if (cs == null || (strLen = cs.length()) == 0) {
      return true;
    }
    for (int i = 0; i < strLen; i++) {
      if ((Character.isWhitespace(cs.charAt(i)) == false) && (isNBSP(cs.charAt(i)) == false)) {
        return false;
      }
    }
    return true;
  }

  // whether word occurs in s at position from
  private static boolean startsWith(String s, int from, String word) {
    if (from < 0)
      return false;
    int wi = 0;
    int l = s.length();
    int wl = word.length();
    for (; wi + from < l && wi < wl; wi++) {
      if (s.charAt(wi + from) != word.charAt(wi))
        return false;
    }
    // True only if every character of word was compared inside s, so a word that would run past
    // the end returns false. Example: s "ab&nb", from 2 and word "&nbsp;" stop with wi 3 at the
    // end of s and return false.
    return wi + from <= l && wi == wl;
  }

  /**
   * Copies the field's current value on the issue into ip's action parameters as strings. Nothing
   * is written when the value, or the valueMapper's result, is null, and for version custom fields
   * holding a list, inactive versions are dropped first.
   */
  public static void reconstructActionParametersForCustomFieldValue(IssueInputParameters ip, Issue issue,
    CustomField customField, Function<Object, Object> valueMapper)
  {
    CustomFieldType fieldType = customField.getCustomFieldType();

    Object issueValue = fieldType.getValueFromIssue(customField, issue);
    if(issueValue == null)
      return;

    if(valueMapper != null) {
      issueValue = valueMapper.apply(issueValue);
      if(issueValue == null)
        return;
    }

    String typeKey = fieldType.getKey();
    if((SINGLE_VERSION_CF_TYPE_KEY.equals(typeKey) || MULTI_VERSION_CF_TYPE_KEY.equals(typeKey)) && issueValue instanceof List)
      issueValue = Util.NOT_INACTIVE_VERSION.filter((List<?>) issueValue);

    CustomFieldParamsImpl params = new CustomFieldParamsImpl(customField, issueValue);
    params.transformObjectsToStrings();

    // Parameters are gathered in tempMap and merged into ip only at the end, so a single
    // non-string value after transformation aborts the whole copy and leaves ip untouched. Keys
    // are the field id, or "fieldId:key" for a non-null parameter key; keys with no non-null
    // values are left out.
    Map<String, String[]> tempMap = new HashMap<String, String[]>(2);
    List<String> stringValues = new ArrayList<String>(2);
    for(String key : params.getAllKeys()) {
      Collection values = params.getValuesForKey(key);
      if(values == null || values.isEmpty())
        continue;
      stringValues.clear();
      for(Object value : values) {
        if(value == null)
          continue;
        if(value instanceof String)
          stringValues.add((String) value);
        else
          return;
      }
      if(!stringValues.isEmpty()) {
        String actionKey = customField.getId();
        if(key != null)
          actionKey += ':' + key;
        tempMap.put(actionKey, stringValues.toArray(new String[stringValues.size()]));
      }
    }

    ip.getActionParameters().putAll(tempMap);
  }

  /**
   * Rethrows e with its own static type E, so a checked exception keeps its declaration at the
   * caller; null does nothing.
   */
  public static <E extends Throwable> void throwIfNotNull(@Nullable E e) throws E {
    if(e != null)
      throw e;
  }

  /**
   * Returns every object whose name, lowercased in Jira's default locale, is shared with another.
   * The first holder is added when the second appears and its map entry is then set to null, so
   * later repeats add only themselves. Example: names "A", "a", "A" give [obj1, obj2, obj3]. Null
   * objects and null names are ignored.
   */
  public static <T> List<T> getObjectsWithDuplicateNames(Collection<T> objects, La<T, String> nameF) {
    // check args and fast out
    List<T> r = new ArrayList<T>();
    Locale locale = JiraConfigurationCache.getJiraDefaultLocale();
    if (objects == null || objects.isEmpty())
      return r;
    Map<String, T> names = new HashMap<String, T>(objects.size());
    for (T object : objects) {
      if (object == null)
        continue;
      String name = nameF.apply(object);
      if (name == null)
        continue;
      name = name.toLowerCase(locale);
      // containsKey is needed instead of a null check on get, because a name already reported maps
      // to null.
      if (names.containsKey(name)) {
        T first = names.get(name);
        if (first != null) {
          r.add(first);
          // don't re-issue errors for 3 (or more) occurrences of the name
          names.put(name, null);
        }
        r.add(object);
      } else {
        names.put(name, object);
      }
    }
    return r;
  }

  @Nullable
  public static String getAbsoluteUrlOrNull(@Nullable String url) {
    return url == null ? null : getAbsoluteUrl(url);
  }

  /**
   * A path starting with "/" gets the base URL prepended, with one trailing slash removed from the
   * base so the two join with exactly one slash; any other string is returned as is.
   */
  @NotNull
  public static String getAbsoluteUrl(@NotNull String url) {
    if (url.startsWith("/")) {
      String baseUrl = StructureUtil.getBaseUrl();
      if (baseUrl.endsWith("/"))
        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
      return baseUrl + url;
    } else {
      assert url.startsWith("http://") || url.startsWith("https://") : url;
      return url;
    }
  }

  public static <K, V> ConcurrentHashMap<K, V> concurrentHashMap() {
    return new ConcurrentHashMap<K, V>();
  }

  /**
   * Every call to iterator() returns the same instance, so only the first for-each loop over the
   * result sees elements.
   */
  public static <T> Iterable<T> iterableOnce(final Iterator<T> iterator) {
    return new Iterable<T>() {
      @Override
      public Iterator<T> iterator() {
        return iterator;
      }
    };
  }

  /**
   * Returns the trimmed text of each child element with the given name in document order, skipping
   * empty texts; the list is unmodifiable.
   */
  @NotNull
  public static List<String> getStringList(org.dom4j.Element parent, String elementName) {
    List elements = parent.elements(elementName);
    if (elements == null || elements.isEmpty())
      return Collections.emptyList();
    List<String> result = new ArrayList<String>(elements.size());
    for (Object e : elements) {
      if (e instanceof Element) {
        String text = ((Element) e).getTextTrim();
        if (StringUtils.isNotEmpty(text))
          result.add(text);
      }
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * An existing Collection is returned as the same instance, not copied, so later changes to it
   * show through; other iterables are copied into a new list.
   */
  public static <T> Collection<T> toCollection(Iterable<T> iterable) {
    if (iterable instanceof Collection)
      return (Collection<T>) iterable;
    ArrayList<T> r = new ArrayList<T>();
    for (T e : iterable)
      r.add(e);
    return r;
  }

  /**
   * Null gives an empty set.
   */
  public static Set<Long> toHashSet(LongList list) {
    HashSet<Long> r = new HashSet<Long>(list == null ? 0 : list.size());
    if (list != null)
      for (LongIterator ii : list)
        r.add(ii.value());
    return r;
  }

  /**
   * Lists under ten elements are scanned linearly; larger ones use binary search, which requires
   * ascending order.
   */
  public static boolean sortedContains(@NotNull LongList listSorted, long id) {
    return listSorted.size() < 10 ? listSorted.contains(id) : listSorted.binarySearch(id) >= 0;
  }

  public static <T> String toDisplayableString(Collection<T> coll) {
    return toDisplayableString(coll, La.<T>self());
  }

  /**
   * Joins the items as a readable list with a localized "or". With more than two items the
   * separators are "", then ", " before each middle item, then the localized last-item text, so x,
   * y, z give "x, y" plus that text plus "z". With one or two items the second separator is the
   * localized "or" padded with spaces. An empty collection gives "".
   */
  public static <T> String toDisplayableString(Collection<T> coll, La<T, ?> toString) {
    StringBuilder sb = new StringBuilder();
    Iterator<String> sep;
    if (coll.size() > 2) {
      String lastItemSep = StructureUtil.getTextInCurrentUserLocale("s.generic.lastListItemOr") + " ";
      sep = Iterables
              .concat(Collections.singleton(""),
                      Collections.<String>nCopies(coll.size() - 2, ", "),
                      Collections.singleton(lastItemSep))
              .iterator();
    } else
      sep = Iterators.forArray("", " " + StructureUtil.getTextInCurrentUserLocale("s.generic.or") + " ");
    for (T t : coll) {
      sb.append(sep.next()).append(toString.la(t));
    }
    return sb.toString();
  }

  public static <E> HashSet<E> hashSet(E... elements) {
    return new HashSet<E>(Arrays.asList(elements));
  }

  public static <E extends Comparable<? super E>> TreeSet<E> treeSet(E... elements) {
    return new TreeSet<E>(Arrays.asList(elements));
  }

  public static <E extends Comparable<? super E>> TreeSet<E> treeSet(Iterable<E> iterable) {
    return treeSet(iterable.iterator());
  }

  public static <E extends Comparable<? super E>> TreeSet<E> treeSet(Iterator<E> iterator) {
    return new TreeSet<E>(La.<E>self().arrayList(iterator));
  }

  public static <E> TreeSet<E> treeSet(Comparator<? super E> comparator, E... elements) {
    TreeSet<E> set = new TreeSet<E>(comparator);
    set.addAll(Arrays.asList(elements));
    return set;
  }

  public static <E> LinkedHashSet<E> linkedHashSet(E... elements) {
    return new LinkedHashSet<E>(Arrays.asList(elements));
  }

  /**
   * If restOfElements is null or empty, the list holds just firstElement.
   */
  public static <E> LinkedList<E> linkedList(E firstElement, E... restOfElements) {
    LinkedList<E> list;
    if (restOfElements == null || restOfElements.length == 0) {
      list = new LinkedList<E>();
      list.add(firstElement);
    } else {
      list = new LinkedList<E>(Lists.asList(firstElement, restOfElements));
    }
    return list;
  }

  /**
   * A null or exhausted iterator gives null.
   */
  public static <T> T first(Iterator<T> it) {
    return it == null ? null : it.hasNext() ? it.next() : null;
  }

  /**
   * Formats the high 16 bits of the hash code as at least four hex digits: a hash of 0x12345678
   * divided by 0x10000 gives 0x1234, shown as "1234". Null gives "null".
   */
  public static String shortHash(Object o) {
    return o == null ? "null" : String.format("%04X", o.hashCode() / 0x10000);
  }

  /**
   * Renders a forest one row per line: the index right-aligned in a column one wider than the
   * digits of the size, depth + 1 stars padded with spaces to 20 columns, a space, then the row
   * id. Example: with 12 rows, index 5 at depth 2 prints "  5 ***" followed by 17 spaces, one more
   * space and the row id.
   */
  public static String getForestDotsString(Forest forest) {
    StringBuilder sb = new StringBuilder();
    int size = forest.size();
    String idxFmt = "%" + (nDigits(size) + 1) + "s ";
    for (int i = 0; i < size; i++) {
      sb.append(String.format(idxFmt, i));
      for (int j = 0; j < forest.getDepth(i) + 1; j++) {
        sb.append('*');
      }
      for (int j = forest.getDepth(i) + 1; j < 20; j++)
        sb.append(' ');
      sb.append(' ').append(forest.getRow(i)).append('\n');
    }
    return sb.toString();
  }

  /**
   * Counts decimal digits; the do-while makes 0 count as one digit, so 0 and 9 give 1 and 123
   * gives 3. Negative values are divided toward zero, so -5 also gives 1.
   */
  public static int nDigits(int n) {
    int log10 = 0;
    do { log10++; n /= 10; } while (n > 0);
    return log10;
  }

  /**
   * The lock is taken before try, so a failed lock() is never followed by unlock, and unlock runs
   * in finally even when the code throws.
   */
  public static <T> T withLock(Lock lock, Supplier<T> supplier) {
    lock.lock();
    try {
      return supplier.get();
    } finally {
      lock.unlock();;
    }
  }

  public static int withLock(Lock lock, IntSupplier supplier) {
    lock.lock();
    try {
      return supplier.getAsInt();
    } finally {
      lock.unlock();;
    }
  }

  public static void withLock(Lock lock, Runnable code) {
    lock.lock();
    try {
      code.run();
    } finally {
      lock.unlock();;
    }
  }

  /**
   * Optimistic write with fallback to pessimistic write with full lock
   * @param shouldWrite evaluated under optimistic read; tells whether the write operation is needed
   * @param write operation to run with write lock and to return result if write is needed
   * @return either empty if no write was needed (shouldWrite==false), or result of write operation
   */
  public static <T> Optional<T> withOptimistic(StampedLock lock, BooleanSupplier shouldWrite, Supplier<Optional<T>> write) {
    // tryOptimisticRead returns 0 while a writer holds the lock; then the optimistic path is
    // skipped and write runs under the full write lock.
    long ostamp = lock.tryOptimisticRead();
    if (ostamp != 0) {
      boolean doWrite = shouldWrite.getAsBoolean();
      // If a write happened while shouldWrite ran, its answer may be stale, so write runs under
      // the full write lock. On every fallback path shouldWrite is not consulted again, so write
      // must check the state itself and return empty when nothing needs changing.
      if (!lock.validate(ostamp))
        return withLock(lock.asWriteLock(), write);
      if (doWrite) {
        // Converting an optimistic stamp succeeds only if no writer took the lock since the stamp
        // was issued; on success write runs exclusively and the write stamp is released in
        // finally, otherwise the method waits for the write lock.
        long wstamp = lock.tryConvertToWriteLock(ostamp);
        if (wstamp != 0) {
          try {
            return write.get();
          } finally {
            lock.unlockWrite(wstamp);
          }
        } else {
          return withLock(lock.asWriteLock(), write);
        }
      } else {
        return Optional.empty();
      }
    } else {
      return withLock(lock.asWriteLock(), write);
    }
  }

  /** code runs only if flag is not already set, returns true if code was run */
  public static boolean withFlag(AtomicBoolean flag, Runnable code) {
    // While code runs the flag stays true, so a nested or concurrent call with the same flag
    // returns false without running. The flag is reset in finally, even if code throws.
    if (!flag.compareAndSet(false, true))
      return false;
    try {
      code.run();
      return true;
    } finally {
      if (!flag.compareAndSet(true, false))
        assert false : "Unexpected CAS result with protection flag";
    }
  }

  /**
   * Same guard, returning code's result, or empty when the flag is already set.
   */
  public static <T> T withFlag(AtomicBoolean flag, Supplier<T> code, T empty) {
    if (!flag.compareAndSet(false, true))
      return empty;
    try {
      return code.get();
    } finally {
      if (!flag.compareAndSet(true, false))
        assert false : "Unexpected CAS result with protection flag";
    }
  }

  /**
   * Entries of first come before those of second; a key present in both makes ImmutableMap's build
   * throw rather than letting one win, and null keys or values are rejected.
   */
  public static <A, B> ImmutableMap<A, B> mergeMaps(Map<A, B> first, Map<A, B> second) {
    return ImmutableMap.<A,B>builder()
            .putAll(first)
            .putAll(second)
            .build();
  }

  /**
   * Without an instance or a synchronizer the localized unavailable-synchronizer text is returned;
   * otherwise the synchronizer describes the instance's parameters.
   */
  @NotNull
  public static String getSyncConfigDescription(@Nullable SyncInstance instance, @NotNull I18nHelper i18n) {
    StructureSynchronizer synchronizer = instance == null ? null : instance.getSynchronizer();
    if(synchronizer == null)
      return i18n.getText("s.sync.unavailable-synchronizer");
    return StructureUtil.nn(synchronizer.getConfigDescription(instance.getParameters()));
  }

  @NotNull
  public static List<String> getSyncConfigDescriptionDetails(@NotNull SyncInstance instance) {
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    if(synchronizer == null)
      return Collections.emptyList();
    List<String> details = synchronizer.getConfigDescriptionDetails(instance.getParameters());
    if(details == null)
      return Collections.emptyList();
    return Collections.unmodifiableList(details);
  }

  /**
   * Both name and description are trimmed; the name alone is returned when the description is
   * empty after trimming, else "name - description".
   */
  public static String getStructureTooltip(Structure structure) {
    String structureName = structure.getName().trim();
    String longName = structure.getDescription().trim();
    return longName.isEmpty() ? structureName : structureName + " - " + longName;
  }

  public static <T extends Comparable, R> List<R> orderByTransformer(@NotNull Collection<R> groups, La<R, T> transformer) {
    return orderByTransformer(groups, transformer, new Comparator<T>() {
      @Override
      public int compare(T o1, T o2) {
        return o1.compareTo(o2);
      }
    });
  }

  /**
   * Computes one sort key per item with transformer, sorts the keys with comparator and reorders a
   * copy of the items in step through sort; the input collection is not changed.
   */
  public static <T, R> List<R> orderByTransformer(@NotNull Collection<R> groups, La<R, T> transformer, Comparator<T> comparator) {
    List<R> items = new ArrayList<R>(groups);
    List<T> orderBy = transformer.arrayList(items, true);
    sort(orderBy, comparator, items);
    return items;
  }

  /**
   * The list is created lazily: collector may be null and is returned as null when items is null
   * or empty.
   */
  public static <T> List<T> createOrAppend(List<T> collector, Collection<? extends T> items) {
    if (items != null && !items.isEmpty()) {
      if (collector == null)
        collector = new ArrayList<T>(items.size());
      collector.addAll(items);
    }
    return collector;
  }

  /**
   * A null item is not added and does not trigger creation of the list.
   */
  public static <T> List<T> createOrAppend(List<T> collector, T item) {
    if (item != null) {
      if (collector == null)
        collector = new ArrayList<T>();
      collector.add(item);
    }
    return collector;
  }

  @Nullable
  public static String emptyToNull(@Nullable String s) {
    return StringUtils.isEmpty(s) ? null : s;
  }

  public static StringBuilder toExtendedString(LongObjMap<?> map, String prefix, StringBuilder sb) {
    long max = 0;
    for (LongIterator kIt : map.keySet()) {
      if (kIt.value() > max)
        max = kIt.value();
    }
    // Each entry prints as prefix, the key right-aligned to the number of digits in the map's
    // size, ": " and the value. Example: a map of 12 entries uses "%2d: %s", so key 5 prints as "
    // 5: value".
    String fmt = prefix + "%" + nDigits(map.size()) + "d: %s";
    // Yields "" before the first entry and "\n" before each later one, so there is no trailing
    // newline.
    Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle("\n"));
    for (LongObjIterator<?> mapIt : map) {
      sb.append(sep.next()).append(String.format(fmt, mapIt.left(), mapIt.right()));
    }
    return sb;
  }

  public static StringBuilder toExtendedString(LongObjMap<?> map, StringBuilder sb) {
    return toExtendedString(map, "", sb);
  }

  public static String toExtendedString(LongObjMap<?> map) {
    return toExtendedString(map, new StringBuilder()).toString();
  }

  public static StringBuilder toExtendedString(IntObjMap<?> map, StringBuilder sb) {
    return toExtendedString(map, "", sb);
  }

  /**
   * Same layout as the long-keyed version.
   */
  public static StringBuilder toExtendedString(IntObjMap<?> map, String prefix, StringBuilder sb) {
    int max = 0;
    for (IntIterator kIt : map.keySet()) {
      if (kIt.value() > max)
        max = kIt.value();
    }
    String fmt = prefix + "%" + nDigits(map.size()) + "d: %s";
    Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle("\n"));
    for (IntObjIterator<?> mapIt : map) {
      sb.append(sep.next()).append(String.format(fmt, mapIt.left(), mapIt.right()));
    }
    return sb;
  }

  public static String toExtendedString(IntObjMap<?> map) {
    return toExtendedString(map, new StringBuilder()).toString();
  }

  /**
   * Prints each row of the parallel lists as a tuple, with tuples joined by ", ": two lists
   * holding 1, 3 and 2, 4 print as "(1, 2), (3, 4)". The buffer has one slot per list and is
   * refilled by each next call.
   */
  public static String longParallelListToString(LongParallelList list) {
    StringBuilder sb = new StringBuilder();
    long[] buf = new long[list.getListCount()];
    LongParallelList.Iterator it = list.iterator(0);
    while (it.hasNext()) {
      it.next(buf);
      Iterator<String> innerSep = COMMA_SEPARATOR.iterator();
      sb.append("(");
      for (long e : buf)
        sb.append(innerSep.next()).append(e);
      sb.append(")");
      if (it.hasNext())
        sb.append(", ");
    }
    return sb.toString();
  }

  /**
   * Copies into a new HashMap and sets the key there; the input map is left unchanged.
   */
  @NotNull
  public static Map<String, Object> replace(@NotNull Map<String, Object> map, String key, Object newValue) {
    Map<String, Object> copy = new HashMap<String, Object>(map);
    copy.put(key, newValue);
    return copy;
  }

  /**
   * Returns the same map when no value at any depth of nested maps is null; otherwise returns a
   * rebuilt copy without those entries.
   */
  public static Map<String, Object> removeNullValues(Map<String, Object> map) {
    if (map == null)
      return null;
    if (!findNullValues(map))
      return map;
    return removeNullValues0(map);
  }

  private static boolean findNullValues(@NotNull Map<String, Object> map) {
    for (Object value : map.values()) {
      if (value == null)
        return true;
      if (value instanceof Map && findNullValues(StructureUtil.mapType().cast(value)))
        return true;
    }
    return false;
  }

  /**
   * Rebuilds recursively in insertion order, dropping null-valued entries; every nested map is
   * rebuilt even when it has no nulls, and nested maps left empty are kept.
   */
  @NotNull
  private static Map<String, Object> removeNullValues0(@NotNull Map<String, Object> map) {
    LinkedHashMap<String, Object> r = new LinkedHashMap<String, Object>(map.size());
    for (Map.Entry<String, Object> e : map.entrySet()) {
      Object value = e.getValue();
      if (value == null)
        continue;
      if (value instanceof Map)
        value = removeNullValues0(StructureUtil.mapType().cast(value));
      r.put(e.getKey(), value);
    }
    return r;
  }

  /**
   * Returns the descriptor's module if it is an instance of clazz. A module of another type, or an
   * exception or linkage error while resolving it, is logged through considerateLogger under the
   * descriptor's complete key and gives null.
   */
  @Nullable
  public static <T> T getModuleSafe(@NotNull Class<T> clazz, @Nullable ModuleDescriptor<?> descriptor) {
    if (descriptor == null)
      return null;
    try {
      Object module = descriptor.getModule();
      if (clazz.isInstance(module))
        return clazz.cast(module);
      considerateLogger.warn(descriptor.getCompleteKey(), "resolved to " + module);
    } catch (Exception|LinkageError e) {
      considerateLogger.warn(descriptor.getCompleteKey(), "failed to resolve", e);
    }
    return null;
  }

  /**
   * Capacity that keeps n entries within the load factor: n=12 at 0.75 gives 16 + 1 = 17, so
   * adding 12 entries does not trigger a resize.
   */
  public static int hashTableCapacity(int n, float loadFactor) {
    return (int) (n / loadFactor) + 1;
  }

  public static <K, V> HashMap<K, V> createHashMapForAdd(int nAddCount) {
    return new HashMap<K, V>(hashTableCapacity(nAddCount, 0.75F), 0.75F);
  }

  public static <E> HashSet<E> createHashSetForAdd(int nAddCount) {
    return new HashSet<E>(hashTableCapacity(nAddCount, 0.75F), 0.75F);
  }

  /**
   * Returns the user key for a Jira user subject; null and other subject types give null, the
   * latter logged at debug level with the asserter for context.
   */
  @Nullable
  public static String assertUserSubject(@Nullable PermissionSubject subject, Object asserter) {
    if (subject == null)
      return null;
    if (subject instanceof PermissionSubject.JiraUser)
      return ((PermissionSubject.JiraUser) subject).getUserKey();
    if (logger.isDebugEnabled())
      logger.debug("permission subject of non-user type detected: " + subject + " (related to: " + asserter + ")");
    return null;
  }

  /**
   * A blank string id makes a long-id identity, a non-blank one with longId 0 makes a string-id
   * identity, and both together are rejected; a blank string id with longId 0 therefore gives a
   * long identity with id 0.
   */
  @NotNull
  public static ItemIdentity itemId(@NotNull String itemType, long longId, @Nullable String stringId) {
    if (StringUtils.isBlank(stringId))
      return ItemIdentity.longId(itemType, longId);
    if (longId == 0)
      return ItemIdentity.stringId(itemType, stringId);
    throw new IllegalArgumentException("item identity cannot have both string (" + stringId + ") and long (" + longId + ") components");
  }

  /**
   * Throws IllegalArgumentException with "<what> cannot be null" rather than a
   * NullPointerException.
   */
  @NotNull
  @Contract(value = "null, _ -> fail; !null, _ -> param1", pure = true)
  public static <T> T requireNonNull(@Nullable T value, @NotNull String what) {
    if (value == null)
      throw new IllegalArgumentException(what + " cannot be null");
    return value;
  }

  /**
   * Returns object when it is an instance of cls or a subclass, else defaultValue; null always
   * gives defaultValue.
   */
  @SuppressWarnings("unchecked")
  public static <T> T expect(@Nullable Object object, @NotNull Class<T> cls, @Nullable T defaultValue) {
    if (object != null && cls.isAssignableFrom(object.getClass()))
      return (T) object;
    return defaultValue;
  }

  /**
   * Same test on value1, then value2; the first match wins.
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> T expectEither(@Nullable Object value1, @Nullable Object value2, @NotNull Class<T> cls, @NotNull T defaultValue) {
    if (value1 != null && cls.isAssignableFrom(value1.getClass()))
      return (T) value1;
    if (value2 != null && cls.isAssignableFrom(value2.getClass()))
      return (T) value2;
    return defaultValue;
  }

  public static class ToUpperCase extends La<String, String> {
    @Override
    public String la(String s) {
      // Locale.ROOT keeps the result independent of the default locale, such as Turkish dotted and
      // dotless i rules.
      return s.toUpperCase(Locale.ROOT);
    }
  }

  // whether forest 1 used as subforest of forest 2
  public static boolean isSubForest(@NotNull ItemForest forest1, @NotNull ItemForest forest2) {
    return isSubForest(forest1, forest2, -1, -1);
  }

  /**
   * Checks that every child of rootIndex1 in forest1 has a child of rootIndex2 in forest2 with the
   * same item identity, and recursively the same for their children; the walk starts at index -1
   * in both forests. forest2's children are indexed by identity in a map, so among siblings with
   * equal identities only the last is matched. The emptiness checks look at whole forests, not
   * subtrees.
   */
  private static boolean isSubForest(@NotNull ItemForest forest1, @NotNull ItemForest forest2, int rootIndex1, int rootIndex2) {
    if (forest1.getForest().isEmpty())
      return true;
    // forest 1 not empty
    if (forest2.getForest().isEmpty())
      return false;
    // forest 2 not empty

    Map<ItemIdentity, Integer> identityIndexMap = new HashMap<>();
    for (IntIterator it : forest2.getForest().getChildrenIndicesIterator(rootIndex2)) {
      identityIndexMap.put(forest2.getRow(forest2.getForest().getRow(it.value())).getItemId(), it.value());
    }

    for (IntIterator it : forest1.getForest().getChildrenIndicesIterator(rootIndex1)) {
      int index1 = it.value();
      Integer index2 = identityIndexMap.get(forest1.getRow(forest1.getForest().getRow(index1)).getItemId());
      if (index2 == null)
        return false;

      if (!isSubForest(forest1, forest2, index1, index2))
        return false;
    }
    return true;
  }

  /**
   * Compares by user key, so two user objects for the same account match.
   */
  public static boolean isSameUser(ApplicationUser user1, ApplicationUser user2) {
    return equals(StructureUtil.getUserKey(user1), StructureUtil.getUserKey(user2));
  }

  /**
   * Needs both the page item type and a long id; a string id of that type does not count.
   */
  public static boolean isConfluencePage(@NotNull ItemIdentity itemId) {
    return itemId.getItemType().equals(CONFLUENCE_PAGE) && itemId.isLongId();
  }

  /**
   * Wraps a LongConsumer into a LongCollector.
   */
  @NotNull
  public static LongCollector asLongCollector(@NotNull LongConsumer consumer) {
    // Each value added is passed straight to consumer.
    return new AbstractLongCollector() {
      @Override
      public void add(long value) {
        consumer.accept(value);
      }
    };
  }

  /**
   * Returns the index of the first element matching predicate, or -1; access is by get(i).
   */
  public static <T> int indexOf(@NotNull List<T> list, @NotNull Predicate<? super T> predicate) {
    for(int i = 0; i < list.size(); i++) {
      if(predicate.test(list.get(i)))
        return i;
    }
    return -1;
  }

  /**
   * Reads the dark feature and treats an unset one as true.
   */
  public static boolean jiraAdminHasAllPermissions() {
    return DarkFeatures.getBoolean("structure.permissions.jiraAdminHasAllPermissions", true);
  }

  /**
   * Keys are kept and each value is mapped; Collectors.toMap throws NullPointerException if the
   * mapper returns null.
   */
  public static <K, V1, V2> Map<K, V2> mapValues(Map<K, V1> stats, Function<? super V1, ? extends V2> collector) {
    return stats.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> collector.apply(e.getValue())));
  }

  /**
   * Produces "Display Name - email (username)" with the email, or "Display Name (username)"
   * without it.
   */
  public static String userLabel(ApplicationUser user, boolean includeEmail) {
    return includeEmail ?
            (user.getDisplayName() + " - " + user.getEmailAddress() + " (" + user.getUsername() + ")") :
            (user.getDisplayName() + " (" + user.getUsername() + ")");
  }

  /**
   * Without a searcher the label is only HTML-encoded; with one, its wrapMatchHtml output is used
   * as is. Both are wrapped in a span.
   */
  public static String highlightHtml(String label, NameSearcher ns) {
    return "<span>" + (ns == null ? HTML_ENCODE.la(label) : ns.wrapMatchHtml(label)) + "</span>";
  }

  /**
   * Passes consecutive subList views of at most chunkSize elements: 25 items with chunkSize 10
   * give ranges 0-10, 10-20 and 20-25. A list no longer than chunkSize is passed as is, and an
   * empty list calls nothing. The views are backed by input, so it must not change structurally
   * while chunks are consumed.
   */
  public static <T> void forEachChunk(List<T> input, int chunkSize, Consumer<List<T>> chunkConsumer) {
    if(input.isEmpty())
      return;
    if(input.size() <= chunkSize) {
      chunkConsumer.accept(input);
    } else {
      for(int i = 0; i < input.size(); i += chunkSize) {
        chunkConsumer.accept(input.subList(i, Math.min(input.size(), i + chunkSize)));
      }
    }
  }
}
