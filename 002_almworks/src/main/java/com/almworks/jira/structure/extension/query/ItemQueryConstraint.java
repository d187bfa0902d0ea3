/*
 * Filters forest rows by item type and, optionally, by a plain-text or regex match against each
 * row's summary. Both validate and filter pass the arguments through parseArgs. It resolves the
 * first argument to an exact item type name, turns the optional second one into a text query or a
 * compiled pattern, and returns an error message as the left side of an Either. Type resolution
 * reads a single cached TypeNameCache entry, reloaded whenever the extension service reports a new
 * type version, which also remembers each shorthand it has resolved. Type-only queries test rows
 * one by one; queries with an expression work in batches so that summaries are fetched in bulk.
 */
package com.almworks.jira.structure.extension.query;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterables;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.IntListIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.api.query.StructureQueryConstraints;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.TextSearchQuery;
import com.atlassian.fugue.Either;
import com.atlassian.jira.user.ApplicationUser;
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

public class ItemQueryConstraint implements StructureQueryConstraint, CachingComponent {
  private static final Logger log = LoggerFactory.getLogger(ItemQueryConstraint.class);
  private static final ConsiderateLogger consLog = new ConsiderateLogger(log);
  private static final Set<AttributeSpec<?>> SUMMARY = Collections.<AttributeSpec<?>>singleton(CoreAttributeSpecs.SUMMARY);
  /**
   * Number of row indices handled per batch by the bulk filter, 1000 unless the dark feature
   * overrides it; it also sizes the reused position array.
   */
  private final int myBulkSize = DarkFeatures.getInteger("structure.itemQueryConstraint.bulkSize", 1000);

  private final StructureAttributeService myAttributeService;
  private final ExtensionService myExtensionService;
  private final I18nHelper myI18n;
  /**
   * Only the key "*" is ever used, so this holds at most one TypeNameCache at a time.
   */
  private final Cache<String, TypeNameCache> myTypeNamesCache;

  public ItemQueryConstraint(StructureAttributeService attributeService, ExtensionService extensionService,
    SyncToolsFactory syncToolsFactory, StructurePluginHelper helper)
  {
    myAttributeService = attributeService;
    myI18n = helper.getI18n();
    myExtensionService = extensionService;
    myTypeNamesCache = syncToolsFactory.<String, TypeNameCache>getNonExpiringLocalCache("constraint.typeNames",
      new TypeNamesCacheLoader());
  }

  @Override
  public MessageSet validate(@NotNull List<String> arguments) {
    final MessageSet mset = new MessageSetImpl();
    // The count check (1 or 2 arguments) runs first, so the assert in parseArgs holds when called
    // from here.
    if (StructureQueryConstraints.validateArgumentCount(arguments, 1, 2, mset).hasAnyErrors())
      return mset;
    Either<String, ?> parseResult = parseArgs(arguments);
    if (parseResult.isLeft())
      mset.addErrorMessage(parseResult.left().get());
    return mset;
  }

  @Override
  public Sequence filter(@NotNull IntIterator indices, @NotNull final List<String> rawArguments, @NotNull final QueryContext context) {
    Either<String, ItemSearchArguments> parseResult = parseArgs(rawArguments);
    // Bad arguments yield an empty result here instead of an error; errors are reported only
    // through validate.
    if (parseResult.isLeft())
      return Sequence.EMPTY;

    final ItemSearchArguments args = parseResult.right().get();

    // No expression means no summary is needed, so each row is tested on its own without loading
    // attributes.
    if (args.textQuery == null && args.regexQuery == null) {
      return new SimpleFilter(indices) {
        @Override
        public boolean matches(int index) {
          StructureRow row = context.row(index);
          return matchRowType(row, args);
        }
      };
    } else {
      return new BulkFilter(indices, myBulkSize) {
        // Holds positions within the current batch, not row indices; it is reused across batches
        // and cleared at the start of each.
        IntArray filteredIdxIdxs = new IntArray(myBulkSize);
        @Override
        protected void bulkFilter(IntList idxs, Acceptor acceptor) {
          filteredIdxIdxs.clear();
          // First pass keeps the positions whose type matches, so summaries are loaded only for
          // those rows; for a batch [10, 11, 12] where only 11 and 12 match, this holds [1, 2] and
          // idxs.get yields [11, 12].
          for (IntListIterator ii : IntIterables.fromListIterator(idxs.iterator())) {
            if (matchRowType(context.row(ii.value()), args))
              filteredIdxIdxs.add(ii.index());
          }
          if (!filteredIdxIdxs.isEmpty()) {
            LongList rows = context.getForest().getRows().get(idxs.get(filteredIdxIdxs));
            // One attribute request covers all type-matching rows of the batch instead of one
            // request per row.
            RowValues values = myAttributeService.getAttributeValues(context.getForest(), rows, SUMMARY);
            for (IntIterator idx : idxs.get(filteredIdxIdxs)) {
              String summary = values.get(context.rowId(idx.value()), CoreAttributeSpecs.SUMMARY);
              if (matchSummary(summary, args))
                acceptor.accept(idx.value());
            }
          }
        }
      };
    }
  }

  @Override
  public void clearCaches() {
    // The next type lookup reloads the type names and starts with an empty shorthand memo.
    myTypeNamesCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // no-op
  }

  /**
   * A regex takes precedence over a text query and may match anywhere in the summary because find
   * is used; with neither set every summary matches.
   */
  private static boolean matchSummary(String summary, ItemSearchArguments args) {
    if (args.regexQuery != null) {
      return args.regexQuery.matcher(summary).find();
    } else if (args.textQuery != null) {
      return args.textQuery.matches(summary, false);
    } else {
      return true;
    }
  }

  private static boolean matchRowType(StructureRow row, ItemSearchArguments args) {
    // Compares against the resolved, original-cased name from parseType, so the type must be
    // resolved before this is used; "*" accepts every type.
    return "*".equals(args.type) || args.type.equals(row.getItemId().getItemType());
  }

  /**
   * The type is parsed first, and flatMap runs only on success, so a type error is returned
   * unchanged and the expression is not parsed.
   */
  private Either<String, ItemSearchArguments> parseArgs(final List<String> arguments) {
    final int nArgs = arguments.size();
    assert nArgs == 1 || nArgs == 2;
    return parseType(arguments.get(0)).right().flatMap(new Function<String, Either<String, ItemSearchArguments>>() {
      @Override
      public Either<String, ItemSearchArguments> apply(String type) {
        if (nArgs == 1) {
          return Either.right(new ItemSearchArguments(type, null, null));
        } else {
          return parseExpr(type, arguments.get(1));
        }
      }
    });
  }

  private Either<String, String> parseType(String typeArg) {
    // Lowercasing with Locale.US matches how the keys of allTypesByLo are built, so lookups ignore
    // case.
    typeArg = typeArg.trim().toLowerCase(Locale.US);
    if (typeArg.isEmpty()) {
      return error("s.jql.constraints.item.error.emptyType");
    } else if ("*".equals(typeArg)) {
      return Either.right("*");
    } else {
      try {
        TypeNameCache cache = getTypeNameCache();
        // Lookup order: full name ignoring case, then the memo of earlier shorthand resolutions,
        // then the pattern search, which fills that memo.
        if (cache.allTypesByLo.containsKey(typeArg)) {
          // optimistically assume exact name is given (exact by varying case)
          return Either.right(cache.allTypesByLo.get(typeArg));
        } else {
          String cachedType = cache.cache.get(typeArg);
          if (cachedType != null)
            return Either.right(cachedType);
          return parseTypeUncached(typeArg, cache);
        }
      } catch (Cache.LoadException e) {
        log.warn("Cannot load item types", e);
        // The load failure is wrapped, so the message shown comes from its cause.
        return error("s.jql.constraints.item.error.cannotLoadTypes", e.getCause().getMessage());
      }
    }
  }

  /**
   * Compares the cached version with the current one and reloads on mismatch, which also throws
   * away every remembered shorthand.
   */
  private TypeNameCache getTypeNameCache() throws Cache.LoadException {
    TypeNameCache cache = myTypeNamesCache.get("*");
    if (cache.version != myExtensionService.getStructureItemTypes().getVersion()) {
      myTypeNamesCache.invalidateAll();
      cache = myTypeNamesCache.get("*");
    }
    return cache;
  }

  @NotNull
  private Either<String, String> parseTypeUncached(String typeArg, TypeNameCache cache) {
    assert typeArg.equals(typeArg.toLowerCase(Locale.US));
    int colonIdx = typeArg.indexOf(':');
    Predicate<String> match;
    if (colonIdx < 0) {
      // A bare name first tries the standard prefix, so "memo" becomes
      // "com.almworks.jira.structure:type-memo"; only if that is unknown does a suffix search run.
      String standardType = "com.almworks.jira.structure:type-" + typeArg;
      if (cache.allTypesByLo.containsKey(standardType)) {
        // optimistically assume exact name is given (exact by varying case)
        String casedType = cache.allTypesByLo.get(standardType);
        cache.cache.put(typeArg, casedType);
        return Either.right(casedType);
      } else
        match = suffixMatches(typeArg);
    } else {
      // With a colon in the argument, each side must be found inside the matching side of a type
      // name.
      match = containsBeforeAndAfterColon(typeArg, colonIdx);
    }
    return findOneType(cache, typeArg, match);
  }

  /**
   * Exactly one match is required: none gives the no-type error and two or more give the ambiguous
   * error. Only a unique result is remembered, so failed arguments are searched again on each
   * call.
   */
  private Either<String, String> findOneType(TypeNameCache cache, String typeArg, Predicate<String> predicate) {
    Iterator<String> matches = Iterables.filter(cache.allTypesByLo.keySet(), predicate).iterator();
    if (!matches.hasNext()) {
      return error("s.jql.constraints.item.error.noType", typeArg);
    }
    String match = matches.next();
    if (matches.hasNext()) {
      return error("s.jql.constraints.item.error.ambiguousType", typeArg);
    }
    String casedMatch = cache.allTypesByLo.get(match);
    cache.cache.put(typeArg, casedMatch);
    return Either.right(casedMatch);
  }

  private static Predicate<String> suffixMatches(String typeArg) {
    // The argument must end the name and follow ":type-", ":", "-" or "_", and it is quoted so its
    // characters count literally; "memo" matches "x:type-memo" and "x:my_memo" but not
    // "x:type-nomemo".
    final Pattern pattern = Pattern.compile("(:type-|:|-|_)" + Pattern.quote(typeArg) + "$");
    return new Predicate<String>() {
      @Override
      public boolean apply(String typeName) {
        return pattern.matcher(typeName).find();
      }
    };
  }

  private static Predicate<String> containsBeforeAndAfterColon(String typeArg, int colonIdx) {
    final String beforeColon = typeArg.substring(0, colonIdx);
    final String afterColon = typeArg.substring(colonIdx + 1, typeArg.length());
    return new Predicate<String>() {
      @Override
      public boolean apply(String typeCandidate) {
        // Candidates are lowercase keys split at their first colon; for example "jira:fol" matches
        // "com.almworks.jira.structure:type-folder" because "jira" lies before the colon and "fol"
        // after it.
        int candColonIdx = typeCandidate.indexOf(':');
        if (candColonIdx < 0)
          return false;
        String candBeforeColon = typeCandidate.substring(0, candColonIdx);
        String candAfterColon = typeCandidate.substring(candColonIdx + 1, typeCandidate.length());
        return candBeforeColon.contains(beforeColon) && candAfterColon.contains(afterColon);
      }
    };
  }

  private <R> Either<String, R> error(String msgKey, Object... params) {
    return Either.left(myI18n.getText(msgKey, params));
  }

  private Either<String, ItemSearchArguments> parseExpr(String type, String expr) {
    // A single character is always text, so a lone "/" is searched literally instead of being read
    // as a regex delimiter.
    if (expr.length() == 1)
      return Either.right(new ItemSearchArguments(type, textQuery(expr), null));

    if (expr.startsWith("/") && expr.endsWith("/")) {
      // "/abc/" compiles "abc"; "//" gives an empty pattern, which matches every summary.
      String regexExpr = expr.substring(1, expr.length() - 1);
      try {
        Pattern regex = Pattern.compile(regexExpr);
        return Either.right(new ItemSearchArguments(type, null, regex));
      } catch (PatternSyntaxException e) {
        return error("s.jql.constraints.item.error.regex", regexExpr, e.getDescription());
      }
    }

    // A leading backslash before a slash is dropped, so "\/x/" searches for the text "/x/"; the
    // length is at least 2 here, so charAt(1) is in range.
    String unescapedExpr = expr.startsWith("\\") && expr.charAt(1) == '/' ? expr.substring(1) : expr;
    return Either.right(new ItemSearchArguments(type, textQuery(unescapedExpr), null));
  }

  private TextSearchQuery textQuery(String expr) {
    return TextSearchQuery.build(expr, myI18n.getLocale());
  }


  /**
   * parseExpr sets at most one of textQuery and regexQuery; both are null for a type-only query.
   */
  private static class ItemSearchArguments {
    final String type;
    @Nullable final TextSearchQuery textQuery;
    @Nullable final Pattern regexQuery;

    public ItemSearchArguments(String type, @Nullable TextSearchQuery textQuery, @Nullable Pattern regexQuery) {
      this.type = type;
      this.textQuery = textQuery;
      this.regexQuery = regexQuery;
    }
  }

  private class TypeNamesCacheLoader implements Cache.Loader<String, TypeNameCache> {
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
        final String typeName = entry.getKey();
        final String k = typeName.toLowerCase(Locale.US);
        // When names differ only by case, the first one seen in the map's iteration order is kept
        // and each later one is logged.
        if (!map.containsKey(k)) {
          map.put(k, typeName);
        } else {
          warnSimilarTypeNames(map.keySet(), entry, k);
        }
      }
      return Collections.unmodifiableMap(map);
    }

    private void warnSimilarTypeNames(Set<String> set, Map.Entry<String, StructureItemType<?>> entry,
      final String k)
    {
      // The already-kept name is found by lowercasing each key in the set, so the warning names
      // both conflicting types.
      consLog.warn(k, "found item types differing only by case: " + entry.getKey() + " " +
        Iterables.find(set, new Predicate<String>() {
          @Override
          public boolean apply(String input) {
            return input.toLowerCase(Locale.US).equals(k);
          }
        }));
    }
  }

  /**
   * Bundles a lowercase-to-actual type name map with the type set's version. The shorthand memo is
   * a ConcurrentHashMap because it is filled in place during parsing while this instance is shared
   * through the local cache.
   */
  private static class TypeNameCache {
    final Map<String, String> cache = new ConcurrentHashMap<String, String>();
    final Map<String, String> allTypesByLo;
    final long version;

    public TypeNameCache(Map<String, String> allTypesByLo, long version) {
      this.allTypesByLo = allTypesByLo;
      this.version = version;
    }
  }
}
