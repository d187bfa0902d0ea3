/*
 * Filters forest rows by item type and, optionally, by summary text or regex. The type argument is
 * resolved to the exact name of a registered type through a shared TypeNameCache. The second
 * argument becomes either a TextSearchQuery or a compiled Pattern, and both land in an
 * ItemSearchArguments. Type-only searches test each row directly. Summary searches work in
 * batches, loading the summary attribute in one call per batch and only for rows of the wanted
 * type. The type cache is rebuilt whenever the extension service reports a different item type
 * version.
 */
package com.almworks.jira.structure.jql.constraint;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterables;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.IntListIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api2g.attribute.StructureAttributeService;
import com.almworks.jira.structure.api2g.attribute.VersionedRowValues;
import com.almworks.jira.structure.api2g.item.StructureItemType;
import com.almworks.jira.structure.api2g.query.QueryContext;
import com.almworks.jira.structure.api2g.query.StructureQueryConstraint;
import com.almworks.jira.structure.api2g.query.StructureQueryConstraints;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.util.ConsiderateLogger;
import com.almworks.jira.structure.util.TextSearchQuery;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Either;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A Structure JQL constraint to search items. It takes an item type
 * (e.g. <code>folder</code>, or <code>*</code> for any type) and, optionally,
 * a search criterion for the item summary (see {@link TextSearchQuery}).
 * The criterion may also be a regex, in which case it must be surrounded with slashes
 * (e.g. <code>/foo.*bar/</code>).
 */
public class ItemQueryConstraint implements StructureQueryConstraint {
  private static final Logger log = LoggerFactory.getLogger(ItemQueryConstraint.class);
  private static final ConsiderateLogger consLog = new ConsiderateLogger(log);
  private static final Set<AttributeSpec<String>> SUMMARY = Collections.singleton(CoreAttributeSpecs.SUMMARY_TEXT);

  /**
   * Read once per instance from the system property, and 1000 when the property is unset.
   */
  private final int myBulkSize = Integer.getInteger("structure.itemQueryConstraint.bulkSize", 1000);

  private final StructureAttributeService myAttributeService;
  private final ExtensionService myExtensionService;
  private final I18nHelper myI18n;
  /**
   * Holds a single TypeNameCache under the key "*"; see getTypeNameCache.
   */
  private final Cache<String,TypeNameCache> myTypeNamesCache;

  public ItemQueryConstraint(StructureAttributeService attributeService, ExtensionService extensionService,
    SyncToolsFactory syncToolsFactory, StructurePluginHelper helper)
  {
    myAttributeService = attributeService;
    myI18n = helper.getI18n();
    myExtensionService = extensionService;
    myTypeNamesCache = syncToolsFactory.getNonExpiringLocalCache("constraint.typeNames", new TypeNamesCacheLoader());
  }

  @Override
  public MessageSet validate(@NotNull List<String> arguments) {
    MessageSet mset = new MessageSetImpl();
    if (StructureQueryConstraints.validateArgumentCount(arguments, 1, 2, mset).hasAnyErrors())
      return mset;
    Either<String,?> parseResult = parseArgs(arguments);
    if (parseResult.isLeft())
      mset.addErrorMessage(parseResult.left().get());
    return mset;
  }

  @Override
  public Sequence filter(@NotNull final IntIterator indices, @NotNull List<String> rawArguments,
    @NotNull final QueryContext context)
  {
    // Bad arguments yield an empty result rather than an error, because validate is where the
    // message is reported.
    Either<String,ItemSearchArguments> parseResult = parseArgs(rawArguments);
    if (parseResult.isLeft())
      return Sequence.EMPTY;
    final ItemSearchArguments args = parseResult.right().get();
    // A type-only search needs no attributes, so rows are tested one at a time.
    if (args.textQuery == null && args.regexQuery == null)
      return new SimpleFilter(indices) {
        public boolean matches(int index) {
          return matchRowType(context.row(index), args);
        }
      };
    return new BulkFilter(indices, myBulkSize) {
      // Holds positions within the current batch, not row indices. It is reused and cleared for
      // each batch.
      IntArray filteredIdxIdxs = new IntArray(myBulkSize);
      protected void bulkFilter(IntList idxs, Acceptor acceptor) {
        filteredIdxIdxs.clear();
        for (IntListIterator ii : IntIterables.fromListIterator(idxs.iterator()))
          if (matchRowType(context.row(ii.value()), args))
            filteredIdxIdxs.add(ii.index());
        // Skips the attribute load when no row in the batch has the wanted type.
        if (filteredIdxIdxs.isEmpty())
          return;
        // idxs.get(filteredIdxIdxs) picks the batch entries at those positions. E.g. batch [10,
        // 11, 12] with positions [0, 2] gives indices [10, 12].
        LongList rows = context.getForest().getRows().get(idxs.get(filteredIdxIdxs));
        VersionedRowValues values = myAttributeService.getAttributeValues(context.getForest(), rows, SUMMARY);
        for (IntIterator idx : idxs.get(filteredIdxIdxs)) {
          String summary = values.get(context.rowId(idx.value()), CoreAttributeSpecs.SUMMARY_TEXT);
          if (matchSummary(summary, args))
            acceptor.accept(idx.value());
        }
      }
    };
  }

  /**
   * The regex uses find, so it can match anywhere in the summary. When neither query is set, every
   * summary passes.
   */
  private static boolean matchSummary(String summary, ItemSearchArguments args) {
    if (args.regexQuery != null)
      return args.regexQuery.matcher(summary).find();
    if (args.textQuery != null)
      return args.textQuery.matches(summary, false);
    return true;
  }

  private static boolean matchRowType(StructureRow row, ItemSearchArguments args) {
    // Compares against the cased name returned by parseType, so only "*" or an exact registered
    // name can match.
    return "*".equals(args.type) || args.type.equals(row.getItemId().getItemType());
  }

  /**
   * The type is resolved first, and the second argument is parsed only on success, so a type error
   * is reported ahead of any expression error.
   */
  private Either<String,ItemSearchArguments> parseArgs(final List<String> arguments) {
    final int nArgs = arguments.size();
    assert nArgs == 1 || nArgs == 2;
    return parseType(arguments.get(0)).right()
      .flatMap(new Function<String,Either<String,ItemSearchArguments>>() {
        @Override
        public Either<String, ItemSearchArguments> apply(String type) {
          if (nArgs == 1)
            return Either.right(new ItemSearchArguments(type, null, null));
          return parseExpr(type, arguments.get(1));
        }
      });
  }

  private Either<String,String> parseType(String typeArg) {
    // Lowercased so the lookups below can use the lowercase keys of allTypesByLo.
    typeArg = typeArg.trim().toLowerCase(Locale.US); // environment-independent
    if (typeArg.isEmpty())
      return error("s.jql.constraints.item.error.emptyType");
    if ("*".equals(typeArg))
      return Either.right("*");

    try {
      TypeNameCache cache = getTypeNameCache();

      // A full type name in any case resolves straight to its registered spelling.
      if (cache.allTypesByLo.containsKey(typeArg))
        return Either.right(cache.allTypesByLo.get(typeArg));

      // Covers shortcuts resolved earlier, since the cache was last rebuilt.
      String cachedType = cache.cache.get(typeArg);
      if (cachedType != null)
        return Either.right(cachedType);

      return parseTypeUncached(typeArg, cache);
    } catch (Cache.LoadException e) {
      log.warn("Cannot load item types", e);
      return error("s.jql.constraints.item.error.cannotLoadTypes", e.getCause().getMessage());
    }
  }

  private TypeNameCache getTypeNameCache() throws Cache.LoadException {
    // The key is a fixed placeholder; the loader ignores it.
    TypeNameCache cache = myTypeNamesCache.get("*");
    // When the stored version no longer matches the extension service's, the whole cache is
    // dropped and reloaded, remembered shortcuts included.
    if (cache.version != myExtensionService.getStructureItemTypes().getVersion()) {
      myTypeNamesCache.invalidateAll();
      cache = myTypeNamesCache.get("*");
    }
    return cache;
  }

  @NotNull
  private Either<String,String> parseTypeUncached(String typeArg, TypeNameCache cache) {
    assert typeArg.equals(typeArg.toLowerCase(Locale.US));
    int colonIdx = typeArg.indexOf(':');
    // Without a colon, the plugin's own type prefix is tried first, e.g. "folder" gives
    // "com.almworks.jira.structure:type-folder". Otherwise the search looks for a single type
    // whose name ends in the argument.
    if (colonIdx < 0) {
      String standardType = "com.almworks.jira.structure:type-" + typeArg;
      if (cache.allTypesByLo.containsKey(standardType)) {
        String casedType = cache.allTypesByLo.get(standardType);
        cache.cache.put(typeArg, casedType);
        return Either.right(casedType);
      }
      return findOneType(cache, typeArg, suffixMatches(typeArg));
    }
    // With a colon, the parts before and after it must each appear in the matching parts of a type
    // name.
    return findOneType(cache, typeArg, containsBeforeAndAfterColon(typeArg, colonIdx));
  }

  /**
   * Exactly one lowercase name must satisfy the predicate: none gives noType, and two or more give
   * ambiguousType. Only successes are cached, so a failing argument is scanned again each time.
   */
  private Either<String, String> findOneType(TypeNameCache cache, String typeArg, Predicate<String> predicate) {
    Iterator<String> matches = Iterables.filter(cache.allTypesByLo.keySet(), predicate).iterator();
    if (!matches.hasNext())
      return error("s.jql.constraints.item.error.noType", typeArg);
    String match = matches.next();
    if (matches.hasNext())
      return error("s.jql.constraints.item.error.ambiguousType", typeArg);
    String casedMatch = cache.allTypesByLo.get(match);
    cache.cache.put(typeArg, casedMatch);
    return Either.right(casedMatch);
  }

  private static Predicate<String> suffixMatches(final String typeArg) {
    // The argument is quoted so its characters match literally, and it must end the name right
    // after one of the separators. E.g. "folder" matches
    // "com.almworks.jira.structure:type-folder", but "older" does not, because 'f' precedes it.
    final Pattern pattern = Pattern.compile("(:type-|:|-|_)" + Pattern.quote(typeArg) + "$");
    return new Predicate<String>() {
      @Override
      public boolean apply(String typeName) {
        return pattern.matcher(typeName).find();
      }
    };
  }

  /**
   * Splits both strings at their first colon. E.g. "structure:fold" matches
   * "com.almworks.jira.structure:type-folder", since "structure" occurs before the colon and
   * "fold" after it. Names without a colon never match.
   */
  private static Predicate<String> containsBeforeAndAfterColon(String typeArg, int colonIdx) {
    final String beforeColon = typeArg.substring(0, colonIdx);
    final String afterColon = typeArg.substring(colonIdx + 1, typeArg.length());
    return new Predicate<String>() {
      @Override
      public boolean apply(String typeCandidate) {
        int candColonIdx = typeCandidate.indexOf(':');
        if (candColonIdx < 0)
          return false;
        String candBeforeColon = typeCandidate.substring(0, candColonIdx);
        String candAfterColon = typeCandidate.substring(candColonIdx + 1, typeCandidate.length());
        return candBeforeColon.contains(beforeColon) && candAfterColon.contains(afterColon);
      }
    };
  }

  /**
   * Builds a Left holding a localized message. The result type is generic so it fits either parse
   * stage.
   */
  private <R> Either<String,R> error(String msgKey, Object... params) {
    return Either.left(myI18n.getText(msgKey, params));
  }

  private Either<String,ItemSearchArguments> parseExpr(String type, String expr) {
    // A single character is always treated as text, so "/" alone is not a regex. This early return
    // also keeps charAt(1) below in range.
    if (expr.length() == 1)
      return Either.right(new ItemSearchArguments(type, textQuery(expr), null));
    // E.g. "/foo.*bar/" compiles "foo.*bar", and "//" compiles an empty pattern, which finds a
    // match in any summary.
    if (expr.startsWith("/") && expr.endsWith("/")) {
      String regexExpr = expr.substring(1, expr.length() - 1);
      try {
        Pattern regex = Pattern.compile(regexExpr);
        return Either.right(new ItemSearchArguments(type, null, regex));
      } catch (PatternSyntaxException e) {
        return error("s.jql.constraints.item.error.regex", regexExpr, e.getDescription());
      }
    }
    // A leading backslash before a slash is dropped, so "\/foo/" searches for the literal text
    // "/foo/" rather than a regex.
    String unescapedExpr = expr.startsWith("\\") && expr.charAt(1) == '/' ? expr.substring(1) : expr;
    return Either.right(new ItemSearchArguments(type, textQuery(unescapedExpr), null));
  }

  private TextSearchQuery textQuery(String expr) {
    return TextSearchQuery.build(expr, myI18n.getLocale());
  }

  /**
   * parseExpr sets at most one of textQuery and regexQuery, and both null means a type-only
   * search.
   */
  private static class ItemSearchArguments {
    final String type;
    @Nullable
    final TextSearchQuery textQuery;
    @Nullable
    final Pattern regexQuery;

    public ItemSearchArguments(String type, @Nullable TextSearchQuery textQuery, @Nullable Pattern regexQuery) {
      this.type = type;
      this.textQuery = textQuery;
      this.regexQuery = regexQuery;
    }
  }

  /**
   * Builds the cache from the extension service's current types and records the version it was
   * built from.
   */
  private class TypeNamesCacheLoader implements Cache.Loader<String,TypeNameCache> {
    @NotNull
    @Override
    public TypeNameCache load(@NotNull String key) throws Exception {
      ExtensionService.StructureItemTypes itemTypes = myExtensionService.getStructureItemTypes();
      return new TypeNameCache(typeNamesByLowercase(itemTypes.asMap()), itemTypes.getVersion());
    }

    @NotNull
    private Map<String, String> typeNamesByLowercase(Map<String, StructureItemType<?>> itemTypeMap) {
      Map<String, String> map = Util.createHashMapForAdd(itemTypeMap.size());
      for (Map.Entry<String, StructureItemType<?>> entry : itemTypeMap.entrySet()) {
        String typeName = entry.getKey();
        final String k = typeName.toLowerCase(Locale.US); // environment-independent
        // When two names differ only in case, the first one seen keeps the lowercase key and the
        // other is only logged.
        if (!map.containsKey(k))
          map.put(k, typeName);
        else
          warnSimilarTypeNames(map.keySet(), entry, k);
      }
      return Collections.unmodifiableMap(map);
    }

    /**
     * Logs through the considerate logger, keyed by the lowercase name, naming the skipped type
     * and the existing key it collided with.
     */
    private void warnSimilarTypeNames(Set<String> set, Map.Entry<String, StructureItemType<?>> entry, final String k) {
      consLog.warn(k, "found item types differing only by case: " + entry.getKey() + " " +
        Iterables.find(set, new Predicate<String>() {
          @Override
          public boolean apply(String input) {
            return input.toLowerCase(Locale.US).equals(k); // environment-independent
          }
        }));
    }
  }

  /**
   * cache maps lowercase shortcuts to resolved names and is filled by parseTypeUncached and
   * findOneType. allTypesByLo maps each lowercase full name to its registered spelling and never
   * changes. version is the item type version this cache was built from.
   */
  private static class TypeNameCache {
    final Map<String,String> cache = new ConcurrentHashMap<String, String>();
    final Map<String,String> allTypesByLo;
    final long version;

    public TypeNameCache(Map<String, String> allTypesByLo, long version) {
      this.allTypesByLo = allTypesByLo;
      this.version = version;
    }
  }
}
