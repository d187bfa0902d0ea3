package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.parameter.BooleanParameter;
import com.almworks.jira.structure.effectprovider.parameter.ConflictsParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.IssueParameter;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.util.TextUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class EffectProviderHelper {

  private final ItemResolver myItemResolver;
  private final IssueService myIssueService;
  private final FieldManager myFieldManager;
  private final CustomFieldManager myCustomFieldManager;

  public EffectProviderHelper(ItemResolver itemResolver, IssueService issueService,
    FieldManager fieldManager, CustomFieldManager customFieldManager)
  {
    myItemResolver = itemResolver;
    myIssueService = issueService;
    myFieldManager = fieldManager;
    myCustomFieldManager = customFieldManager;
  }

  /**
   * Returns an object that corresponds to a system field with a given ID
   */
  public FieldTypeDescriptor field(String fieldId) {
    return new SystemFieldTypeDescriptor(myFieldManager, fieldId);
  }

  /**
   * Returns an object that corresponds to a custom field with the given type class
   * @param typeClass class of the expected <tt>cfType.getStringFromSingularObject()</tt> parameter
   */
  public FieldTypeDescriptor customField(Class<?> typeClass) {
    return CustomFieldTypeDescriptor.byTypeClass(myCustomFieldManager, typeClass);
  }

  /**
   * Returns an object that corresponds to a custom field with any of the passed type keys
   * @param cfTypeKeys possible keys of the <tt>com.atlassian.jira.issue.customfields.CustomFieldType#getKey()</tt>
   */
  public FieldTypeDescriptor customField(Collection<String> cfTypeKeys) {
    return CustomFieldTypeDescriptor.byTypeKeys(myCustomFieldManager, cfTypeKeys);
  }

  /**
   * Creates an {@link Effect} object from an undo function and an execution function, and wraps this object with
   * {@link Response#value(Object)}
   * @param createUndo creates an undo {@link StoredEffect}.
   * Usually you should capture the old value of a field here
   * @param runnable executes the main action, possibly throwing an {@link StructureException}
   * @return a <i>valid</i> {@link Response} with the {@link Effect} inside
   */
  public Response<Effect> effectResponse(@NotNull Supplier<StoredEffect> createUndo, @NotNull RunnableE<StructureException> runnable) {
    // The undo is built before the action runs, so it captures the state at execution time rather
    // than at resolve time.
    Effect effect = () -> {
      StoredEffect undo = createUndo.get();
      runnable.run();
      return undo;
    };
    return Response.value(effect);
  }

  /**
   * Creates an {@link Effect} object that updates a single field in the issue.
   * @param issueParameter a parameter used to resolve the relevant {@link Issue}
   * @param sendNotificationsParameter parameter to pass to the {@link IssueService}
   * @param fieldTypeDescriptor descriptor presenting the updated field; the field must be present in the validated values
   * @param rp resolved parameters
   * @param createUndo creates the undo effect
   * @param action call <tt>iip.setCustomFieldValue(String, Object)</tt> here to perform the action
   * @return a <i>valid</i> {@link Response} with a corresponding {@link Effect}, or an <i>error</i> {@link Response}
   */
  public Response<Effect> updateIssueEffect(@NotNull IssueParameter issueParameter, @NotNull BooleanParameter sendNotificationsParameter,
    @NotNull FieldTypeDescriptor fieldTypeDescriptor, @NotNull ResolvedParameters rp,
    @NotNull Supplier<StoredEffect> createUndo, @NotNull Consumer<IssueInputParameters> action)
  {
    Issue issue = rp.get(issueParameter);
    IssueInputParameters iip = myIssueService.newIssueInputParameters();
    // Retaining existing values keeps every field the action leaves unset as it is, so only the
    // fields set in the action change.
    iip.setRetainExistingValuesWhenParameterNotProvided(true, true);
    action.accept(iip);
    ApplicationUser user = StructureAuth.getUser();
    IssueService.UpdateValidationResult vr = myIssueService.validateUpdate(user, issue.getId(), iip);
    if (!vr.isValid()) {
      return Response.error(CommonUtil.asErrorMessage(vr.getErrorCollection()));
    }
    // Validation can pass while silently dropping the value, for example when the field is not on
    // the edit screen; this check turns that case into an error instead of an update that does
    // nothing.
    if (!vr.getFieldValuesHolder().containsKey(fieldTypeDescriptor.getFieldId(rp))) {
      return Response.error("s.ext.effect.cf.error.no-value",
          fieldTypeDescriptor.getFieldName(rp), issueParameter.getIssueKey(rp));
    }
    boolean sendNotifications = rp.get(sendNotificationsParameter);
    // The validation result is reused at execution time, so any field change made between resolve
    // and execution is overwritten by the validated values.
    return effectResponse(createUndo, () -> myIssueService.update(user, vr, EventDispatchOption.ISSUE_UPDATED, sendNotifications));
  }

  /**
   * Compares the keys returned by <tt>keyExtractor</tt> for the given old and new values
   * @return true if both values are null, or if they both are non-null and <tt>keyExtractor</tt> returns equal keys
   */
  public <V> boolean valuesEqualByKey(V value, V oldValue, Function<V, Object> keyExtractor) {
    // A null on only one side means the values differ; the key extractor is never called with
    // null.
    if (oldValue == null || value == null) {
      return oldValue == null && value == null;
    }
    return Objects.equals(keyExtractor.apply(value), keyExtractor.apply(oldValue));
  }

  /**
   * Compares two values by stringValues obtained with <tt>cf.getStringFromSingularObject()</tt>
   * @return true if both values are null, or if they both are non-null and their string values are equal
   */
  public <V> boolean valuesEqualByStringRepresentation(V value, V oldValue, CustomField customField) {
    if (oldValue == null || value == null) {
      return oldValue == null && value == null;
    }
    final String newStringValue = getCustomFieldStoredValue(value, customField);
    final String oldStringValue = getCustomFieldStoredValue(oldValue, customField);
    // Null string forms are compared as empty, so a value that serializes to null equals one that
    // serializes to an empty string.
    return Objects.equals(Objects.toString(newStringValue, ""), Objects.toString(oldStringValue, ""));
  }

  /**
   * Compares two nullable strings, treating null as an empty string
   */
  public boolean stringsEqual(String value, String oldValue) {
    return Objects.equals(Objects.toString(value, ""), Objects.toString(oldValue, ""));
  }

  /**
   * Returns the result of <tt>cf.getStringFromSingularObject()</tt> for non-null values,
   * and null for null values
   */
  public String getCustomFieldStoredValue(Object value, CustomField customField) {
    if (value == null) {
      return null;
    } else {
      return customField.getCustomFieldType().getStringFromSingularObject(value);
    }
  }

  /**
   * @return an object array representing all passed parameters, with nulls filtered out
   */
  public Object[] packParameters(Object... parameters) {
    // For example, packParameters("a", null, 3) returns {"a", 3}, so positions shift when any
    // argument is null.
    return Stream.of(parameters).filter(Objects::nonNull).toArray();
  }

  /**
   * A version of {@link #optimizeGrouped(List, Function, Function)} that groups effects by the values
   * of the given parameters.
   */
  public List<StoredEffect> optimizeGrouped(List<StoredEffect> effects, List<EffectProviderParameter<?>> parameters,
    Function<List<StoredEffect>, StoredEffect> groupOptimizer)
  {
    // Grouping value constructed from parameters
    Function<StoredEffect, Object> grouper = e ->
      parameters.stream().map(p -> StructureUtil.getSingleParameter(e.getParameters(), p.getKey())).collect(Collectors.toList());
    return optimizeGrouped(effects, grouper, groupOptimizer);
  }

  /**
   * A helper method to optimize multiple effects grouped by some criteria (presumably their parameters)
   * @param effects list of all effects to optimize
   * @param grouper function that returns group identifiers (effects with equal group identifiers are put into the same group)
   * @param groupOptimizer a function that reduces each group to a single effect, or null to drop the group
   *                       (see {@link EffectProviderHelper#optimizeSingleValuedGroup(List, String)})
   * @return the original list if every group has a single element; otherwise the optimized effects of all groups,
   * with groups ordered by the position of their first element in the original list
   */
  public List<StoredEffect> optimizeGrouped(List<StoredEffect> effects, Function<StoredEffect, Object> grouper,
    Function<List<StoredEffect>, StoredEffect> groupOptimizer)
  {
    // LinkedHashMap keeps groups in the order their first effect appears, and each group keeps its
    // effects in their original order, so the last element is the latest effect.
    Map<Object, List<StoredEffect>> grouped = effects.stream()
        .collect(Collectors.groupingBy(grouper, LinkedHashMap::new, Collectors.toList()));
    // If no group has more than one effect, nothing can be merged, and the input list is returned
    // as is, without calling the optimizer.
    if (grouped.values().stream().allMatch(e -> e.size() == 1)) {
      return effects;
    }
    return grouped.values().stream()
      .map(groupOptimizer)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  /**
   * Returns the distinct values of the key that differ from the last effect's value, in first-seen
   * order, with null replaced by ConflictsParameter.EMPTY_VALUE; returns null for a single-element
   * list or when all values match the last. Throws on an empty list, because the last element is
   * read first.
   */
  public List<Object> getConflictsList(List<StoredEffect> list, String key) {
    StoredEffect finalEffect = list.get(list.size() - 1);
    if (list.size() == 1) {
      return null;
    }
    Object finalValue = finalEffect.getParameters().get(key);
    // For example, values [a, null, a, b] with final b give [a, EMPTY_VALUE].
    Set<Object> set = list.stream().map(e -> e.getParameters().get(key))
        .filter(o -> !Objects.equals(o, finalValue))
        .map(e -> e == null ? ConflictsParameter.EMPTY_VALUE : e)
        .collect(Collectors.toCollection(LinkedHashSet::new));
    return set.isEmpty() ? null : new ArrayList<>(set);
  }

  /**
   * This function can be used as an <tt>optimizer</tt> for {@link #optimizeGrouped(List, Function, Function)}
   * when all elements of the group are of the same type.
   * It returns the last element of the group; if other elements of the group have values in the
   * parameter with the given {@code valueKey} that differ from the final value, a copy of the last element
   * is returned with these unique values written in the {@code conflicts} parameter.
   *
   * @return null for an empty group, the last element of the group, or its modified copy as described above
   */
  public StoredEffect optimizeSingleValuedGroup(List<StoredEffect> group, String valueKey) {
    if (group.isEmpty()) return null;
    StoredEffect finalEffect = group.get(group.size() - 1);
    if (group.size() == 1) {
      return finalEffect;
    }
    // The conflicts are stored on a copy so the final value still wins, while the overwritten
    // values stay available for display.
    List<Object> otherValues = getConflictsList(group, valueKey);
    if (otherValues == null) {
      return finalEffect;
    }
    return new StoredEffect.Builder(finalEffect).setParameter("conflicts", otherValues).build();
  }

  /**
   * Escape the given string for HTML consumption.
   * This is a helper method that also tries to resolve objects that are instances of {@link I18nText},
   * doing more than simple {@link TextUtils#htmlEncode(String)}.
   */
  public String htmlEncode(Object value) {
    String unencoded;
    if (value instanceof I18nText) {
      unencoded = StructureUtil.getTextInCurrentUserLocale((I18nText) value);
    } else {
      unencoded = Objects.toString(value);
    }
    return TextUtils.htmlEncode(unencoded);
  }

  @NotNull
  public String getAsHTMLWithConflicts(@NotNull String i18nKey, @NotNull Object[] args, String... classes) {
    // The key is resolved with "{0}", "{1}"... as arguments, so the message is HTML-encoded with
    // placeholders in place, and the real arguments are inserted afterwards; the arguments must
    // therefore already be HTML.
    Object[] argsPlaceholders = IntStream.range(0, args.length).mapToObj(i -> "{" + i + '}').toArray();
    // Encoding turns quotes around placeholders into &quot;; they are stripped so that, for
    // example, &quot;{0}&quot; becomes {0}, and the inserted HTML is not wrapped in literal
    // quotes.
    String lineToFormat = htmlEncode(new I18nText(i18nKey, argsPlaceholders)).replaceAll("&quot;(\\{\\d+})&quot;", "$1");
    // MessageFormat treats single quotes in the encoded text as quoting characters, which affects
    // how the pattern is parsed.
    MessageFormat messageFormat = new MessageFormat(lineToFormat, JiraI18n.forCurrentUser().getLocale());
    // A null classes array gives an empty extra class; the class attribute then ends with a
    // trailing space.
    String extraClasses = classes != null ? String.join(" ", classes) : "";
    return String.format("<div class=\"s-effect-icon\">%s</div><div class=\"s-effect-message %s\">%s</div>",
        getExclamationHTML(), extraClasses, messageFormat.format(args));
  }

  private String getExclamationHTML() {
    return String.format("<i class=\"s-fa s-fa-exclamation-triangle s-exclamation-icon\" title=\"%s\"></i>",
        StructureUtil.getTextInCurrentUserLocale("s.ext.effect.conflict-resolution-warning"));
  }

  public ItemResolver getItemResolver() {
    return myItemResolver;
  }

  public IssueService getIssueService() {
    return myIssueService;
  }

  public CustomFieldManager getCustomFieldManager() {
    return myCustomFieldManager;
  }

}
