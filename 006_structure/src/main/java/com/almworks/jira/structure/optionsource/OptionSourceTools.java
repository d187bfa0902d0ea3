/*
 * Renders the edit HTML for single- and multi-select option fields and creates functions whose
 * results are held in a local cache. The two public build methods turn the selected value into a
 * list and pass it to buildEditHTML. That method fills a Velocity parameter map and renders the
 * options-edit template. The constructor builds the pseudo-action and display parameters once, and
 * every render reuses them.
 */
package com.almworks.jira.structure.optionsource;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.rest.v1.IssueFieldsPseudoAction;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.util.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionSourceTools {
  private final VelocityTemplatingEngine myTemplatingEngine;

  private final StructurePluginHelper myStructurePluginHelper;

  private final SyncToolsFactory mySyncToolsFactory;

  private final IssueFieldsPseudoAction myAction;

  private final Map<String, Object> myDisplayParameters;

  public OptionSourceTools(VelocityTemplatingEngine templatingEngine, StructurePluginHelper structurePluginHelper
          , SyncToolsFactory syncToolsFactory) {
    myTemplatingEngine = templatingEngine;
    myStructurePluginHelper = structurePluginHelper;
    mySyncToolsFactory = syncToolsFactory;

    // Created once for the edit-issue operation and passed to every render as the "action"
    // parameter.
    myAction = new IssueFieldsPseudoAction(IssueOperations.EDIT_ISSUE_OPERATION, structurePluginHelper);
    myDisplayParameters = IssueFieldsPseudoAction.createDisplayParams();
  }

  @NotNull
  public <T> String buildSingleSelectEditHTML(@Nullable T value, @NotNull StructureField<T> field, @NotNull TypedOptionSource<T> optionSource) {
    // A null value becomes an empty list, so the template gets no selection rather than a list
    // holding null.
    List<T> selected = value == null ? Collections.emptyList() : Collections.singletonList(value);
    return buildEditHTML(selected, field, optionSource, "s-option-single-select", false);
  }

  @NotNull
  public <T> String buildMultiSelectEditHTML(@Nullable List<T> value, @NotNull StructureField<List<T>> field, @NotNull TypedOptionSource<T> optionSource) {
    List<T> selected = value == null ? Collections.emptyList() : value;
    return buildEditHTML(selected, field, optionSource, "s-option-multi-select", true);
  }

  @NotNull
  private <T> String buildEditHTML(@NotNull List<T> selected,
                                   @NotNull StructureField<?> field,
                                   @NotNull TypedOptionSource<T> optionSource,
                                   @NotNull String pickerClass,
                                   boolean multiple) {
    // The "endpoint" parameter is "search" for searchable sources and "list" otherwise.
    // "valuesString" joins the ids of the selected options with a comma and a space: ids 10 and 12
    // give "10, 12", and an empty selection gives an empty string.
    Map<String, Object> velocityParams = ImmutableMap.<String, Object>builder()
            .put("spec", StructureUtil.toJson(optionSource.getSpec()))
            .put("endpoint", optionSource.isSearchable() ? "search" : "list")
            .put("values", selected)
            .put("pickerClass", pickerClass)
            .put("field", field)
            .put("optionSource", new OptionSourceVelocityDelegate(optionSource))
            .put("multiple", multiple)
            .put("action", myAction)
            .put("displayParameters", myDisplayParameters).put("auiparams", Collections.emptyMap())
            .put("textutils", new TextUtils()).put("helper", myStructurePluginHelper)
            .put("valuesString", selected.stream().map(o -> Objects.toString(optionSource.getId(o))).collect(Collectors.joining(", ")))
            .build();

    TemplateSource source = TemplateSources.file("/templates/structure/field/options-edit.vm");

    // The rendered HTML is trimmed, so whitespace around the template's markup does not reach the
    // caller.
    return myTemplatingEngine.render(source).applying(velocityParams).asHtml().trim();
  }

  public <K, V> CachedFunction<K, V> createCachedFunction(Class<?> clazz, Function<K, V> function) {
    return new CachedFunction<>(clazz, function);
  }

  /**
   * An inner class because it reads the enclosing instance's SyncToolsFactory, so it is created
   * through createCachedFunction.
   */
  public class CachedFunction<K, V> implements Function<K, V> {
    private final Cache<K, V> myCache;

    private final Logger myLogger;

    public CachedFunction(Class<?> aClass, Function<K, V> function) {
      // The cache name and the timeout setting name are the class name plus ".cache" and
      // ".timeout", so functions made for the same class use the same names. The wrapped function
      // is passed as the cache's loader.
      myCache = mySyncToolsFactory.getLocalCache(aClass.getName() + ".cache", LocalCacheSettings.fromCommon(CommonCacheSettings.fastExpiring(aClass.getName() + ".timeout")), function::apply);
      myLogger = LoggerFactory.getLogger(aClass);
    }

    public V getOrDefault(K key, V defaultValue) {
      try {
        // A failed load arrives as Cache.LoadException, which is logged at warn level. The
        // caller's default is returned instead of the exception spreading.
        return myCache.get(key);
      } catch (Cache.LoadException e) {
        myLogger.warn("Cannot apply a caching function", e);
        return defaultValue;
      }
    }


    @Override
    public V apply(K k) {
      // Returns null when loading fails, because null is the default passed here.
      return getOrDefault(k, null);
    }

    public void clearCaches() {
      myCache.invalidateAll();
    }

    public void clearCaches(@NotNull Predicate<K> keyPredicate) {
      // Matching keys are collected into a list first, so invalidation starts only after the whole
      // key set has been filtered, not while it is being streamed.
      myCache.getKeys().stream().filter(keyPredicate).collect(Collectors.toList()).forEach(myCache::invalidate);
    }
  }

}
