/*
 * Maps grouping field ids to handlers that turn moving a row from one group to another into a
 * change of that row's field value. getFieldGrouperMover checks a fixed table of built-in Jira
 * fields first. If that finds nothing, it inspects the custom field's type. Most handlers build a
 * StoredEffect describing the edit. EffectBasedActionEffects resolves that effect through the
 * provider registered for its module key, applies it only when the context runs the action, and
 * keeps the returned undo effect so the inverse action can replay it once. Multi-value handlers
 * either swap one value for another in a list or empty the whole list. The project, issue type,
 * resolution and creator handlers change nothing: they allow a move only when the value would stay
 * the same. For generic items, handlers write through the structure field of the same field when
 * one exists, and otherwise hand the item to the base class.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.structure.commons.agile.Sprint;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.GenericItemFieldEffectProvider;
import com.almworks.jira.structure.effectprovider.SprintEffectProvider;
import com.almworks.jira.structure.effectprovider.multivalue.AffectsVersionsEffectProvider;
import com.almworks.jira.structure.effectprovider.multivalue.ComponentsEffectProvider;
import com.almworks.jira.structure.effectprovider.multivalue.FixVersionEffectProvider;
import com.almworks.jira.structure.effectprovider.multivalue.InsightObjectEffectProvider;
import com.almworks.jira.structure.effectprovider.multivalue.LabelsEffectProvider;
import com.almworks.jira.structure.effectprovider.multivalue.MultiGroupCustomFieldEffectProvider;
import com.almworks.jira.structure.effectprovider.multivalue.MultiLabelsCustomFieldEffectProvider;
import com.almworks.jira.structure.effectprovider.multivalue.MultiSelectCustomFieldEffectProvider;
import com.almworks.jira.structure.effectprovider.multivalue.MultiUserCustomFieldEffectProvider;
import com.almworks.jira.structure.effectprovider.multivalue.MultiVersionCustomFieldEffectProvider;
import com.almworks.jira.structure.extension.ScriptRunnerUtil;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.extension.item.generic.GenericItemTypeHelper;
import com.almworks.jira.structure.generic.GenericItemFieldAccessor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.jira.structure.integration.insight.InsightObject;
import com.almworks.jira.structure.integration.insight.InsightUtils;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the collaborators that the non-static inner mover classes read through the enclosing
 * instance, so those handlers only work when created from an instance of this class.
 */
public class EffectBasedIssueMovers {
  private final ExtensionService myExtensionService;
  private final KnownStructureFields myKnownStructureFields;
  private final StructureFieldManager myStructureFieldManager;
  private final CustomFieldManager myCustomFieldManager;
  private final GenericItemFieldAccessorManager myGenericItemFieldAccessorManager;

  /**
   * Fixed table keyed by built-in Jira field id. It is filled once in the constructor, and each
   * handler in it is a single instance reused for every lookup of that id.
   */
  private final Map<String, ActionHandler.GrouperActionHandler> myMovers;

  public EffectBasedIssueMovers(
    ExtensionService extensionService,
    KnownStructureFields knownStructureFields,
    StructureFieldManager structureFieldManager,
    CustomFieldManager customFieldManager,
    GenericItemFieldAccessorManager genericItemFieldAccessorManager)
  {
    myExtensionService = extensionService;
    myKnownStructureFields = knownStructureFields;
    myStructureFieldManager = structureFieldManager;
    myCustomFieldManager = customFieldManager;
    myGenericItemFieldAccessorManager = genericItemFieldAccessorManager;
    
    // The handlers are created only after every collaborator field is assigned. Guava's builder
    // rejects duplicate keys when build() runs, so adding an id twice fails at construction.
    myMovers = ImmutableMap.<String, ActionHandler.GrouperActionHandler>builder()
      .put("priority", new PriorityMover())
      .put("components", new ProjectComponentsMover())
      .put("versions", new AffectsVersionsMover())
      .put("fixVersions", new FixVersionsMover())
      .put("labels", new LabelsMover())
      .put("assignee", new AssigneeMover())
      .put("reporter", new ReporterMover())
      .put("status", new StatusMover())
      .put("project", new DumbProjectMover())
      .put("issuetype", new DumbIssueTypeMover())
      .put("resolution", new DumbResolutionMover())
      .put("creator", new DumbCreatorMover())
      .build();
  }

  /**
   * Returns the shared handler for a built-in field id. Otherwise it returns a new handler per
   * call for a supported custom field type. It returns null when the id names no custom field or
   * when the type matches none of the checks below. The checks run in order and the first match
   * wins.
   */
  @Nullable
  public ActionHandler.GrouperActionHandler getFieldGrouperMover(String fieldId) {
    ActionHandler.GrouperActionHandler mover = myMovers.get(fieldId);
    if (mover != null) {
      return mover;
    }
    // Any id not in the built-in table is treated as a custom field id.
    CustomField customField = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (customField == null) {
      return null;
    }
    CustomFieldType<?, ?> fieldType = customField.getCustomFieldType();
    if (fieldType instanceof SelectCFType) {
      return new SingleSelectCustomFieldMover(customField);
    }
    if (fieldType instanceof MultiSelectCFType) {
      return new MultiSelectCustomFieldMover(customField);
    }
    if (fieldType instanceof CascadingSelectCFType) {
      return new CascadeCustomFieldMover(customField);
    }
    if (fieldType instanceof LabelsCFType) {
      return new LabelsCustomFieldMover(customField);
    }
    if (fieldType instanceof ProjectCFType) {
      return new ProjectCustomFieldMover(customField);
    }
    if (fieldType instanceof VersionCFType) {
      // One version field type covers both single and multiple pickers, so the flag on the type
      // decides between the list-based handler and the single-value handler.
      if (((VersionCFType) fieldType).isMultiple()) {
        return new MultiVersionCustomFieldMover(customField);
      }
      return new SingleVersionCustomFieldMover(customField);
    }
    if (fieldType instanceof UserCFType) {
      return new SingleUserCustomFieldMover(customField);
    }
    if (fieldType instanceof MultiUserCFType) {
      return new MultiUserCustomFieldMover(customField);
    }
    // Group pickers are split the same way: a multiple group field edits a list, while a single
    // one sets one value.
    if (fieldType instanceof MultiGroupCFType) {
      if (((MultiGroupCFType) fieldType).isMultiple()) {
        return new MultiGroupCustomFieldMover(customField);
      } else {
        return new SingleGroupCustomFieldMover(customField);
      }
    }
    // The issue picker check runs only after every built-in Jira type check has failed to match.
    if (ScriptRunnerUtil.isSingleIssuePickerCustomField(fieldType)) {
      return new SingleCustomFieldMover(customField);
    }
    if (InsightUtils.INSTANCE.isEffectSupportingObjectFieldType(fieldType)) {
      return new InsightObjectFieldMover(customField);
    }
    // Returning null here means no handler exists for this field, and that is left to the caller.
    return null;
  }

  /**
   * Builds a new sprint handler for the given sprint custom field on every call.
   */
  @Nullable
  public ActionHandler.GrouperActionHandler getSprintMover(CustomField customField) {
    return new SprintActionHandler(customField);
  }

  /**
   * Moves an issue between sprint groups through the sprint effect provider. It refuses every
   * attempt to reorder the sprint groups themselves. Generic items are written through the
   * structure field registered under the custom field's id.
   */
  public class SprintActionHandler extends EffectBasedMover<Sprint> {
    private final CustomField myCustomField;

    public SprintActionHandler(CustomField customField) {
      // NO_SPRINT is the group used for rows that have no sprint.
      super(SprintGrouper.NO_SPRINT, Sprint.class);
      myCustomField = customField;
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable Sprint from, @Nullable Sprint to) {
      return SprintEffectProvider.moveIssueToSprint(issue, from, to);
    }

    @Override
    protected void reorderGroup(long rowId, @NotNull Sprint group, @Nullable Sprint after, @Nullable Sprint before, @Nullable Sprint fromAfter, @Nullable Sprint fromBefore, StructureGenerator.HandlingContext context) {
      // Reordering sprint groups is always blocked, with a message that suggests adjusting the
      // sprints by hand.
      context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.grouper.agilesprint.block.reorder"));
    }

    /**
     * The cast is unchecked, so a structure field holding another value type is not caught here
     * and would only fail where its value is used.
     */
    @Override
    protected StructureField<Sprint> getFieldForGenericItem() {
      //noinspection unchecked
      return (StructureField<Sprint>) myStructureFieldManager.getStructureField(myCustomField.getId());
    }
  }

  /**
   * Base for single-value fields. A subclass supplies the issue effect through createEffect and
   * may expose a structure field for generic items. The clear flag is not read here, so
   * createEffect only sees the from and to values.
   */
  public abstract class EffectBasedMover<V> extends AbstractFieldMover<V> {
    protected EffectBasedMover(@NotNull ItemIdentity emptyGroup, @NotNull Class<V> groupClass) {
      super(emptyGroup, groupClass);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable V from, @Nullable V to, @NotNull StructureGenerator.HandlingContext context) {
      // The stored effect is only a description. Nothing changes until the context runs the
      // forward action built from it.
      StoredEffect stored = createEffect(issue, from, to);
      EffectBasedActionEffects effects = new EffectBasedActionEffects(stored, myExtensionService);
      // The inverse is registered together with the forward action, but it only has something to
      // undo after that forward action has actually applied.
      context.effect(effects.effect(), effects.inverse());
    }

    @Override
    protected void moveGenericItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem, boolean clear, @Nullable V from, @Nullable V to, @NotNull StructureGenerator.HandlingContext context) {
      // With no structure field, generic items get whatever the base class does for them.
      StructureField<V> field = getFieldForGenericItem();
      if (field == null) {
        super.moveGenericItem(itemId, genericItem, clear, from, to, context);
      } else {
        // The generic item field is set directly to the target value, so neither the old value nor
        // the clear flag affects the edit.
        final StoredEffect stored = GenericItemFieldEffectProvider.createEffect(itemId, field, to);
        EffectBasedActionEffects effects = new EffectBasedActionEffects(stored, myExtensionService);
        context.effect(effects.effect(), effects.inverse());
      }
    }

    @NotNull
    protected abstract StoredEffect createEffect(@NotNull Issue issue, @Nullable V from, @Nullable V to);

    /**
     * The default of null sends generic items to the base class handling. Subclasses that can
     * write the field override this.
     */
    protected StructureField<V> getFieldForGenericItem() {
      return null;
    }
  }

  /**
   * Handler for fields it never edits. It compares the id taken from the issue with the id taken
   * from the target group, using the two functions given. If they are equal, the move is accepted
   * as a no-op; otherwise it is blocked with a message. For example, an issue in project 10
   * dropped into the group for project 10 passes, while dropping it into project 11 is blocked.
   */
  private static class DumbIssueMover<G, I> extends AbstractFieldMover<G> {
    private final Function<? super Issue, ? extends I> myIdFromIssue;
    private final Function<? super G, ? extends I> myIdFromGroup;
    private final String myBlockMoveI18nKey;
    private final String myBlockCreateI18nKey;

    public DumbIssueMover(
      @NotNull ItemIdentity emptyGroup,
      @NotNull Class<G> groupClass,
      @NotNull Function<? super Issue, ? extends I> idFromIssue,
      @NotNull Function<? super G, ? extends I> idFromGroup,
      @NotNull String blockMoveI18nKey,
      @NotNull String blockCreateI18nKey) {
      super(emptyGroup, groupClass);
      myIdFromIssue = idFromIssue;
      myIdFromGroup = idFromGroup;
      myBlockMoveI18nKey = blockMoveI18nKey;
      myBlockCreateI18nKey = blockCreateI18nKey;
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable G from, @Nullable G to, @NotNull StructureGenerator.HandlingContext context) {
      // A null target only reaches the id comparison when clear is set. A null target without
      // clear is blocked at once.
      if ((to != null || clear) && Util.equals(myIdFromIssue.apply(issue), myIdFromGroup.apply(to))) {
        // The empty effect changes nothing, so no inverse is registered.
        context.effect(EmptyEffect.INSTANCE, null);
      } else {
        context.block(StructureUtil.getTextInCurrentUserLocale(myBlockMoveI18nKey));
      }
    }

    /**
     * A new issue may be created under a group only if it already carries that group's value.
     * Otherwise it is blocked with the message meant for new issues.
     */
    @Override
    protected boolean validateCreate(@NotNull Issue issue, @NotNull G value, @NotNull StructureGenerator.HandlingContext context) {
      if (Util.equals(myIdFromIssue.apply(issue), myIdFromGroup.apply(value))) {
        return true;
      }
      context.block(StructureUtil.getTextInCurrentUserLocale(myBlockCreateI18nKey));
      return false;
    }
  }

  /**
   * Compares project ids as Long values. The issue's id and the group's id are read through the
   * two JiraFunc functions.
   */
  static class DumbProjectMover extends DumbIssueMover<Project, Long> {
    public DumbProjectMover() {
      super(FieldGrouper.NO_PROJECT, Project.class, JiraFunc.ISSUE_PROJECTID, JiraFunc.PROJECT_ID,
        "s.ext.gen.grouper.issuefield.block.project", "s.ext.gen.grouper.issuefield.block.project.new-issue");
    }
  }

  /**
   * Compares issue type ids, which are strings, using the shared issue-constant id function for
   * the group value.
   */
  static class DumbIssueTypeMover extends DumbIssueMover<IssueType, String> {
    public DumbIssueTypeMover() {
      super(FieldGrouper.NO_ISSUE_TYPE, IssueType.class, JiraFunc.ISSUE_ISSUETYPEID, JiraFunc.ISSUECONSTANT_ID,
        "s.ext.gen.grouper.issuefield.block.issueType", "s.ext.gen.grouper.issuefield.block.issueType.new-issue");
    }
  }

  /**
   * UNRESOLVED is the empty group here, and resolution ids are compared through the same
   * issue-constant id function.
   */
  static class DumbResolutionMover extends DumbIssueMover<Resolution, String> {
    public DumbResolutionMover() {
      super(FieldGrouper.UNRESOLVED, Resolution.class, JiraFunc.ISSUE_RESOLUTIONID, JiraFunc.ISSUECONSTANT_ID,
        "s.ext.gen.grouper.issuefield.block.resolution", "s.ext.gen.grouper.issuefield.block.resolution.new-issue");
    }
  }

  /**
   * The creator is compared by user key: the issue's creator id against the key of the group's
   * user.
   */
  static class DumbCreatorMover extends DumbIssueMover<ApplicationUser, String> {
    public DumbCreatorMover() {
      super(FieldGrouper.NO_CREATOR, ApplicationUser.class, JiraFunc.ISSUE_CREATORID, JiraFunc.USER_KEY,
        "s.ext.gen.grouper.issuefield.block.creator", "s.ext.gen.grouper.issuefield.block.creator.new-issue");
    }
  }

  /**
   * Base for fields holding a collection of values. A normal move swaps the from value for the to
   * value. A clear move empties the whole collection. Generic items go through
   * createGenericItemEffect, and a null result from it sends them to the base class handling.
   */
  abstract class EffectBasedMultiMover<V> extends AbstractFieldMover<V> {
    protected EffectBasedMultiMover(@NotNull ItemIdentity emptyGroup, @NotNull Class<V> groupClass) {
      super(emptyGroup, groupClass);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable V from, @Nullable V to, @NotNull StructureGenerator.HandlingContext context) {
      final StoredEffect stored;
      // Clearing sets the field to an empty collection, which removes every value and not only the
      // from value.
      if (clear) {
        stored = createSetEffect(issue, Collections.emptySet());
      } else {
        stored = createMoveEffect(issue, from, to);
      }
      EffectBasedActionEffects effects = new EffectBasedActionEffects(stored, myExtensionService);
      context.effect(effects.effect(), effects.inverse());
    }

    @Override
    protected void moveGenericItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem, boolean clear, @Nullable V from, @Nullable V to, @NotNull StructureGenerator.HandlingContext context) {
      final StoredEffect storedEffect = createGenericItemEffect(itemId, genericItem, from, to, clear);
      if (storedEffect == null) {
        super.moveGenericItem(itemId, genericItem, clear, from, to, context);
      } else {
        EffectBasedActionEffects effects = new EffectBasedActionEffects(storedEffect, myExtensionService);
        context.effect(effects.effect(), effects.inverse());
      }
    }

    /**
     * Returns null when the item has no matching structure field. The caller then falls back to
     * the base class.
     */
    protected abstract StoredEffect createGenericItemEffect(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem, @Nullable V from, @Nullable V to, boolean clear);

    /**
     * Builds the new list for a generic item field. It reads the current list, drops every entry
     * whose key equals the from value's key, then appends the to value unless an entry with its
     * key is already there. Keys are computed after conversion. For example, with [A, B], from A
     * and to C, the result is [B, C]. With from A and to B, the result is [B]. If the field has no
     * list yet, the result is just [to].
     */
    protected <I, K> StoredEffect genericItemEffect(
      final StructureField<List<I>> field, final ItemIdentity itemId, @NotNull final GenericItem genericItem,
      final V from, final V to, final boolean clear,
      final Function<V, I> conversion, final Function<I, K> getKey)
    {
      // Clearing writes a null field value rather than an empty list.
      if (clear) {
        return GenericItemFieldEffectProvider.createEffect(itemId, field, null);
      }

      // The accessor is chosen by item type, so the same field may be read differently for
      // different generic item types.
      final GenericItemFieldAccessor fieldAccessor = myGenericItemFieldAccessorManager.getFieldAccessor(itemId.getItemType(), genericItem);
      final List<I> list = fieldAccessor.getFieldValue(field);
      // A new list is filled, so the list returned by the accessor is never edited in place.
      final List<I> result = new ArrayList<>();
      if (list != null) {
        result.addAll(list);
        // A null from value removes nothing, so the target value is only added.
        if (from != null) {
          final K removeKey = getKey.apply(conversion.apply(from));
          // Every entry with the same key is removed, so duplicate entries of the old value all
          // disappear.
          result.removeIf(item -> Objects.equals(removeKey, getKey.apply(item)));
        }
      }
      final I toItem = conversion.apply(to);
      final K toKey = getKey.apply(toItem);
      // The target is added only if its key is missing, which keeps the list free of duplicates.
      // Any new entry goes at the end.
      if (result.stream().noneMatch(item -> Objects.equals(toKey, getKey.apply(item)))) {
        result.add(toItem);
      }
      // The effect carries the whole new list, so it sets the field outright rather than
      // describing an add and a remove.
      return GenericItemFieldEffectProvider.createEffect(itemId, field, result);
    }

    @NotNull
    protected abstract StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<V> values);

    @NotNull
    protected abstract StoredEffect createMoveEffect(
      @NotNull Issue issue, @Nullable V from, @Nullable V to);
  }

  /**
   * Multi-value handler for custom fields. For generic items it looks up the structure field
   * registered under the custom field's id.
   */
  abstract class MultiEffectBasedCustomFieldMover<T> extends EffectBasedMultiMover<T> {
    protected final CustomField myCustomField;

    public MultiEffectBasedCustomFieldMover(ItemIdentity emptyGroup, Class<T> groupClass, CustomField customField) {
      super(emptyGroup, groupClass);
      myCustomField = customField;
    }

    /**
     * Casts the looked-up field to a list field without checking its type. A missing field yields
     * null, which sends generic items to the base class handling.
     */
    protected <I, K> StoredEffect unsafeGenericItemEffect(final ItemIdentity itemId, @NotNull GenericItem genericItem,
      T from, T to, final boolean clear, Function<T, I> conversion, Function<I, K> getKey)
    {
      //noinspection unchecked
      final StructureField<List<I>> structureField = (StructureField<List<I>>) myStructureFieldManager.getStructureField(myCustomField.getId());
      return structureField == null ? null : genericItemEffect(structureField, itemId, genericItem, from, to, clear, conversion, getKey);
    }
  }

  /**
   * Pairs a forward action and an inverse action for one stored effect. The forward action records
   * the undo effect that the applied change returns. The inverse replays that undo. If the forward
   * action never applied, the inverse does nothing.
   */
  @SuppressWarnings("UnnecessaryLocalVariable") // for the sake of not reading volatile two times
  public static class EffectBasedActionEffects {
    private final StoredEffect myStoredEffect;
    /**
     * Written from inside the forward action and read by the inverse. Volatile makes that write
     * visible to whichever thread later runs the inverse.
     */
    private volatile StoredEffect myStoredInverse;
    private final ActionEffect myEffect;
    private final ActionEffect myInverse;
    private final ExtensionService myExtensionService;

    public EffectBasedActionEffects(StoredEffect storedEffect, ExtensionService extensionService) {
      myExtensionService = extensionService;
      // The forward effect is copied with notifications turned on before anything is applied.
      myStoredEffect = withNotification(storedEffect);
      // The forward action passes true so that the undo effect it produces is kept for the
      // inverse.
      myEffect = context -> applyStored(myStoredEffect, context, true);
      myInverse = context -> {
        // The volatile field is read once into a local, so the null check and the use see the same
        // value.
        StoredEffect inverse = myStoredInverse;
        if (inverse == null) {
          EmptyEffect.INSTANCE.apply(context);
        } else {
          // The undo is applied with false, so once it has run the stored inverse is set to null.
          // A second inverse call then does nothing.
          applyStored(inverse, context, false);
        }
      };
    }

    @NotNull
    public ActionEffect effect() {
      return myEffect;
    }

    @NotNull
    public ActionEffect inverse() {
      return myInverse;
    }

    /**
     * Finds the provider for the effect's module key and asks it to resolve the effect. A missing
     * provider blocks the action, and so does an error response, using the localized error text.
     * An empty response becomes the empty effect. Otherwise the context gets the success message
     * and a task that applies the effect.
     */
    private void applyStored(@NotNull StoredEffect stored, @NotNull StructureGenerator.EffectContext context, boolean setInverse) {
      EffectProvider provider = getEffectProvider(stored);
      if (provider == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-effect-provider"));
      } else {
        EffectResponse response = provider.resolve(stored);
        if (response.isError()) {
          context.block(StructureUtil.getTextInCurrentUserLocale(response.getError()));
        } else if (response.isEmpty()) {
          EmptyEffect.INSTANCE.apply(context);
        } else {
          Effect effect = response.getEffect();
          context.effect(StructureUtil.getTextInCurrentUserLocale(response.getSuccessMessage()), () -> {
            // The change is applied only when the context runs this task, not when the effect is
            // resolved.
            StoredEffect undo = effect.apply();
            // The undo is stored, with notifications, only for a forward run. Any other run clears
            // the stored inverse.
            myStoredInverse = setInverse ? withNotification(undo) : null;
          });
        }
      }
    }

    /**
     * Rebuilds the effect from a copy with the sendNotifications parameter set to true, leaving
     * its other parameters as the builder copies them.
     */
    StoredEffect withNotification(StoredEffect effect) {
      return new StoredEffect.Builder(effect).setParameter("sendNotifications", true).build();
    }

    /**
     * Returns null when no provider is registered for the module key. The caller turns that into a
     * block.
     */
    @Nullable
    private EffectProvider getEffectProvider(@NotNull StoredEffect stored) {
      return myExtensionService.getStructureEffectProviders().getEffectProvider(stored.getModuleKey());
    }
  }

  /**
   * Base for project-scoped values such as components and versions. A new row is accepted under a
   * group only when the value belongs to the same project as the issue or item. Each subclass
   * picks the message key shown on refusal.
   */
  abstract class ProjectConstantsMover<T extends ProjectConstant> extends EffectBasedMultiMover<T> {
    protected ProjectConstantsMover(@NotNull ItemIdentity emptyGroup, @NotNull Class<T> groupClass) {
      super(emptyGroup, groupClass);
    }

    @Override
    protected boolean validateCreate(@NotNull Issue issue, @NotNull T value, @NotNull StructureGenerator.HandlingContext context) {
      // A project mismatch blocks the create with a message formatted from the value's name and
      // the issue key.
      if (Util.equals(value.getProjectId(), issue.getProjectId())) {
        return true;
      }
      String explanation = getValidationExplanationKey(issue, value);
      context.block(StructureUtil.getTextInCurrentUserLocale(explanation, value.getName(), issue.getKey()));
      return false;
    }

    /**
     * For generic items, the project is read from the item's own project field. An item without a
     * project is blocked with a message naming that field's id.
     */
    @Override
    protected boolean validateCreate(
      @NotNull GenericItem item, @NotNull ItemIdentity itemId, @NotNull T value, @NotNull StructureGenerator.HandlingContext context)
    {
      final StructureField<Project> field = myKnownStructureFields.getProjectField();
      final Project project = GenericItemFieldsUtil.getFieldValueWithoutValidation(item, field);
      if (project == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.itemfield.block.not-supported", field.getId()));
        return false;
      }
      if (Util.equals(value.getProjectId(), project.getId())) {
        return true;
      }
      // The refusal message is formatted with the value name and the generic item key derived from
      // the item identity.
      final String explanation = getValidationExplanationKey(itemId, value);
      context.block(StructureUtil.getTextInCurrentUserLocale(explanation, value.getName(), GenericItemTypeHelper.getGenericItemKey(itemId)));
      return false;
    }

    protected abstract String getValidationExplanationKey(@NotNull Issue issue, @NotNull T value);

    protected abstract String getValidationExplanationKey(@NotNull ItemIdentity itemId, @NotNull T value);
  }

  /**
   * Handles the system components field. It edits issues through components effects and edits
   * generic items through the known components structure field.
   */
  class ProjectComponentsMover extends ProjectConstantsMover<ProjectComponent> {
    public ProjectComponentsMover() {
      super(FieldGrouper.NO_COMPONENTS, ProjectComponent.class);
    }

    @Override
    protected String getValidationExplanationKey(@NotNull Issue issue, @NotNull ProjectComponent value) {
      // An issue without a key gets the new-issue variant of the message.
      return issue.getKey() != null ? "s.ext.gen.grouper.issuefield.block.component-project" :
        "s.ext.gen.grouper.issuefield.block.component-project.new-issue";
    }

    @Override
    protected String getValidationExplanationKey(@NotNull ItemIdentity itemId, @NotNull ProjectComponent value) {
      // An item whose long id is Long.MAX_VALUE gets the key without the new-item suffix. Every
      // other id gets the new-item key.
      return itemId.getLongId() == Long.MAX_VALUE ? "s.ext.gen.grouper.itemfield.block.component-project" :
        "s.ext.gen.grouper.itemfield.block.component-project.new-item";
    }

    @Override
    protected @NotNull StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<ProjectComponent> value) {
      return CoreEffects.setIssueComponents(issue, value);
    }

    @Override
    protected @NotNull StoredEffect createMoveEffect(@NotNull Issue issue, @Nullable ProjectComponent from, @Nullable ProjectComponent to) {
      return ComponentsEffectProvider.moveEffect(issue, from, to);
    }

    @Override
    protected StoredEffect createGenericItemEffect(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem,
      @Nullable ProjectComponent from, @Nullable ProjectComponent to, boolean clear)
    {
      // Components are stored as they are and compared by component id, so two instances with the
      // same id count as one entry.
      return genericItemEffect(myKnownStructureFields.getComponentsField(), itemId, genericItem, from, to, clear,
        Function.identity(), ProjectComponent::getId);
    }
  }

  /**
   * Version handler that adds a check against archived versions on top of the project check.
   */
  private abstract class VersionMover extends ProjectConstantsMover<Version> {
    VersionMover(ItemIdentity emptyGroup, Class<Version> groupClass) {
      super(emptyGroup, groupClass);
    }

    @Override
    protected boolean validateCreate(@NotNull Issue issue, @NotNull Version version, @NotNull StructureGenerator.HandlingContext context) {
      // The project check runs first and blocks with its own message. The archived check only runs
      // once the project matches, so at most one block message is produced.
      if (super.validateCreate(issue, version, context)) {
        if (!version.isArchived()) {
          return true;
        }
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.create.archived.version", version.getName()));
      }
      return false;
    }

    @Override
    protected boolean validateCreate(
      @NotNull GenericItem item, @NotNull ItemIdentity itemId, @NotNull Version version, @NotNull StructureGenerator.HandlingContext context)
    {
      // The generic item path follows the same order: project first, then archived, using the
      // item-field message key.
      if (super.validateCreate(item, itemId, version, context)) {
        if (!version.isArchived()) {
          return true;
        }
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.itemfield.block.create.archived.version", version.getName()));
      }
      return false;
    }

    @Override
    protected String getValidationExplanationKey(@NotNull Issue issue, @NotNull Version value) {
      return issue.getKey() != null ? "s.ext.gen.grouper.issuefield.block.version-project" :
        "s.ext.gen.grouper.issuefield.block.version-project.new-issue";
    }

    @Override
    protected String getValidationExplanationKey(@NotNull ItemIdentity itemId, @NotNull Version value) {
      // Here Long.MAX_VALUE selects the new-item key, and every other id selects the plain key.
      return itemId.getLongId() == Long.MAX_VALUE ? "s.ext.gen.grouper.itemfield.block.version-project.new-item" :
        "s.ext.gen.grouper.itemfield.block.version-project";
    }
  }

  /**
   * Handles the affects versions field. Clear and move use the affects-version effects, and
   * generic items use the known affected versions field.
   */
  class AffectsVersionsMover extends VersionMover {
    AffectsVersionsMover() {
      super(FieldGrouper.NO_VERSION, Version.class);
    }

    @Override
    protected @NotNull StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<Version> value) {
      return CoreEffects.setIssueAffectedVersions(issue, value);
    }

    @Override
    protected @NotNull StoredEffect createMoveEffect(@NotNull Issue issue, @Nullable Version from, @Nullable Version to) {
      return AffectsVersionsEffectProvider.moveEffect(issue, from, to);
    }

    @Override
    protected StoredEffect createGenericItemEffect(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem, @Nullable Version from, @Nullable Version to, boolean clear) {
      // Versions are compared by id when the generic item's list is rebuilt.
      return genericItemEffect(myKnownStructureFields.getAffectedVersionsField(), itemId, genericItem, from, to, clear,
        Function.identity(), Version::getId);
    }
  }

  /**
   * Handles fix versions in the same way as affects versions, through the fix version effects and
   * the known fix versions field.
   */
  class FixVersionsMover extends VersionMover {
    FixVersionsMover() {
      super(FieldGrouper.NO_FIX_VERSION, Version.class);
    }

    @Override
    protected @NotNull StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<Version> value) {
      return CoreEffects.setIssueFixVersions(issue, value);
    }

    @Override
    protected @NotNull StoredEffect createMoveEffect(@NotNull Issue issue, @Nullable Version from, @Nullable Version to) {
      return FixVersionEffectProvider.moveEffect(issue, from, to);
    }

    @Override
    protected StoredEffect createGenericItemEffect(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem,
      @Nullable Version from, @Nullable Version to, boolean clear)
    {
      return genericItemEffect(myKnownStructureFields.getFixVersionsField(), itemId, genericItem, from, to, clear,
        Function.identity(), Version::getId);
    }
  }

  /**
   * Handles the system labels field. Its generic item list stores values converted by
   * JiraFunc.LABEL_LABEL.
   */
  class LabelsMover extends EffectBasedMultiMover<Label> {
    public LabelsMover() {
      super(FieldGrouper.NO_LABELS, Label.class);
    }

    @Override
    protected @NotNull StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<Label> value) {
      return LabelsEffectProvider.setEffect(issue, value);
    }

    @Override
    protected @NotNull StoredEffect createMoveEffect(@NotNull Issue issue, @Nullable Label from, @Nullable Label to) {
      return LabelsEffectProvider.moveEffect(issue, from, to);
    }

    @Override
    protected StoredEffect createGenericItemEffect(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem,
      @Nullable Label from, @Nullable Label to, boolean clear)
    {
      // Each Label is converted first, and the converted values themselves serve as keys. Two
      // labels that convert to equal values therefore count as one entry.
      return genericItemEffect(myKnownStructureFields.getLabelsField(), itemId, genericItem, from, to, clear,
        JiraFunc.LABEL_LABEL, Function.identity());
    }
  }

  /**
   * Multi-select custom field. Options are kept as they are in the generic item list and compared
   * by option id.
   */
  class MultiSelectCustomFieldMover extends MultiEffectBasedCustomFieldMover<Option> {
    public MultiSelectCustomFieldMover(CustomField customField) {
      super(FieldGrouper.NO_OPTION, Option.class, customField);
    }

    @Override
    protected @NotNull StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<Option> value) {
      return CoreEffects.setCustomFieldOptions(issue, myCustomField, value);
    }

    @Override
    protected @NotNull StoredEffect createMoveEffect(@NotNull Issue issue, @Nullable Option from, @Nullable Option to) {
      return MultiSelectCustomFieldEffectProvider.moveEffect(issue, myCustomField, from, to);
    }

    @Override
    protected StoredEffect createGenericItemEffect(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem,
      @Nullable Option from, @Nullable Option to, boolean clear)
    {
      return unsafeGenericItemEffect(itemId, genericItem, from, to, clear,
        Function.identity(), Option::getOptionId);
    }
  }

  /**
   * Labels custom field. Like the system labels handler, it converts each Label and compares the
   * converted values.
   */
  class LabelsCustomFieldMover extends MultiEffectBasedCustomFieldMover<Label> {
    public LabelsCustomFieldMover(CustomField customField) {
      super(FieldGrouper.NO_LABELS, Label.class, customField);
    }

    @Override
    protected @NotNull StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<Label> value) {
      return MultiLabelsCustomFieldEffectProvider.setEffect(issue, myCustomField, value);
    }

    @Override
    protected @NotNull StoredEffect createMoveEffect(@NotNull Issue issue, @Nullable Label from, @Nullable Label to) {
      return MultiLabelsCustomFieldEffectProvider.moveEffect(issue, myCustomField, from, to);
    }

    @Override
    protected StoredEffect createGenericItemEffect(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem,
      @Nullable Label from, @Nullable Label to, boolean clear)
    {
      return unsafeGenericItemEffect(itemId, genericItem, from, to, clear,
        JiraFunc.LABEL_LABEL, Function.identity());
    }
  }

  /**
   * Multi-user custom field. Users are compared by user key.
   */
  class MultiUserCustomFieldMover extends MultiEffectBasedCustomFieldMover<ApplicationUser> {
    public MultiUserCustomFieldMover(CustomField customField) {
      super(FieldGrouper.NO_USER, ApplicationUser.class, customField);
    }

    @Override
    protected @NotNull StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<ApplicationUser> value) {
      return CoreEffects.setCustomFieldUsers(issue, myCustomField, value);
    }

    @Override
    protected @NotNull StoredEffect createMoveEffect(@NotNull Issue issue, @Nullable ApplicationUser from, @Nullable ApplicationUser to) {
      return MultiUserCustomFieldEffectProvider.moveEffect(issue, myCustomField, from, to);
    }

    @Override
    protected StoredEffect createGenericItemEffect(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem,
      @Nullable ApplicationUser from, @Nullable ApplicationUser to, boolean clear)
    {
      return unsafeGenericItemEffect(itemId, genericItem, from, to, clear,
        Function.identity(), ApplicationUser::getKey);
    }
  }

  /**
   * Multi-group custom field. Groups are compared by name.
   */
  class MultiGroupCustomFieldMover extends MultiEffectBasedCustomFieldMover<Group> {
    public MultiGroupCustomFieldMover(CustomField customField) {
      super(FieldGrouper.NO_GROUP, Group.class, customField);
    }

    @Override
    protected @NotNull StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<Group> value) {
      return CoreEffects.setCustomFieldGroups(issue, myCustomField, value);
    }

    @Override
    protected @NotNull StoredEffect createMoveEffect(@NotNull Issue issue, @Nullable Group from, @Nullable Group to) {
      return MultiGroupCustomFieldEffectProvider.moveEffect(issue, myCustomField, from, to);
    }

    @Override
    protected StoredEffect createGenericItemEffect(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem,
      @Nullable Group from, @Nullable Group to, boolean clear)
    {
      return unsafeGenericItemEffect(itemId, genericItem, from, to, clear,
        Function.identity(), Group::getName);
    }
  }

  /**
   * Multi-version custom field. It does not extend the version handler, so it repeats the project
   * and archived checks for issues itself.
   */
  class MultiVersionCustomFieldMover extends MultiEffectBasedCustomFieldMover<Version> {
    public MultiVersionCustomFieldMover(CustomField customField) {
      super(FieldGrouper.NO_VERSION, Version.class, customField);
    }

    @Override
    protected boolean validateCreate(@NotNull Issue issue, @NotNull Version version, @NotNull StructureGenerator.HandlingContext context) {
      // The project mismatch is checked first. It always uses the plain version-project message,
      // with no separate text for new issues.
      if (!Util.equals(issue.getProjectId(), version.getProjectId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.version-project",
          version.getName(), issue.getKey()));
        return false;
      }
      if (version.isArchived()) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.create.archived.version", version.getName()));
        return false;
      }
      return true;
    }

    @Override
    protected @NotNull StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<Version> value) {
      return CoreEffects.setCustomFieldVersions(issue, myCustomField, value);
    }

    @Override
    protected @NotNull StoredEffect createMoveEffect(@NotNull Issue issue, @Nullable Version from, @Nullable Version to) {
      return MultiVersionCustomFieldEffectProvider.moveEffect(issue, myCustomField, from, to);
    }

    @Override
    protected StoredEffect createGenericItemEffect(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem,
      @Nullable Version from, @Nullable Version to, boolean clear)
    {
      return unsafeGenericItemEffect(itemId, genericItem, from, to, clear,
        Function.identity(), Version::getId);
    }
  }

  /**
   * Assigns the issue to the target user. The from value is ignored, and generic items use the
   * known assignee field.
   */
  class AssigneeMover extends EffectBasedMover<ApplicationUser> {
    public AssigneeMover() {
      super(FieldGrouper.UNASSIGNED, ApplicationUser.class);
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable ApplicationUser from, @Nullable ApplicationUser to) {
      return CoreEffects.assignIssue(issue, to);
    }

    @Override
    protected StructureField<ApplicationUser> getFieldForGenericItem() {
      return myKnownStructureFields.getAssigneeField();
    }
  }

  /**
   * Sets the reporter to the target user. Generic items use the known reporter field.
   */
  class ReporterMover extends EffectBasedMover<ApplicationUser> {
    public ReporterMover() {
      super(FieldGrouper.NO_REPORTER, ApplicationUser.class);
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable ApplicationUser from, @Nullable ApplicationUser to) {
      return CoreEffects.setIssueReporter(issue, to);
    }

    @Override
    protected StructureField<ApplicationUser> getFieldForGenericItem() {
      return myKnownStructureFields.getReporterField();
    }
  }

  /**
   * Sets the priority to the target value. Generic items use the known priority field.
   */
  class PriorityMover extends EffectBasedMover<Priority> {
    public PriorityMover() {
      super(FieldGrouper.NO_PRIORITY, Priority.class);
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable Priority from, @Nullable Priority to) {
      return CoreEffects.setIssuePriority(issue, to);
    }

    @Override
    protected StructureField<Priority> getFieldForGenericItem() {
      return myKnownStructureFields.getPriorityField();
    }
  }

  /**
   * Changes the issue's status through a status effect. It has no generic item field, so generic
   * items get the base class handling.
   */
  class StatusMover extends EffectBasedMover<Status> {
    public StatusMover() {
      super(FieldGrouper.NO_STATUS, Status.class);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable Status from, @Nullable Status to, @NotNull StructureGenerator.HandlingContext context) {
      // If the issue already has the target status id, the move is accepted as a no-op and no
      // status effect is built or resolved.
      if (to != null && Objects.equals(to.getId(), JiraFunc.ISSUE_STATUSID.la(issue))) {
        context.effect(EmptyEffect.INSTANCE, null);
        return;
      }
      super.moveIssue(rowId, issue, clear, from, to, context);
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable Status from, @Nullable Status to) {
      return CoreEffects.setIssueStatus(issue, to);
    }
  }

  /**
   * Single-value custom field handler. For generic items it writes through the structure field
   * registered under the custom field's id.
   */
  abstract class CustomFieldMover<V> extends EffectBasedMover<V> {
    @NotNull
    protected final CustomField myCustomField;

    public CustomFieldMover(@NotNull ItemIdentity emptyGroup, @NotNull Class<V> groupClass, @NotNull CustomField customField) {
      super(emptyGroup, groupClass);
      myCustomField = customField;
    }

    @Override
    protected StructureField<V> getFieldForGenericItem() {
      //noinspection unchecked
      return (StructureField<V>) myStructureFieldManager.getStructureField(myCustomField.getId());
    }
  }

  /**
   * Sets a single-select custom field to the target option.
   */
  class SingleSelectCustomFieldMover extends CustomFieldMover<Option> {
    public SingleSelectCustomFieldMover(@NotNull CustomField customField) {
      super(FieldGrouper.NO_OPTION, Option.class, customField);
    }
    
    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable Option from, @Nullable Option to) {
      return CoreEffects.setSingleSelectCustomField(issue, myCustomField, to);
    }
  }

  /**
   * Sets a cascading select custom field from the target option alone.
   */
  class CascadeCustomFieldMover extends CustomFieldMover<Option> {
    public CascadeCustomFieldMover(@NotNull CustomField customField) {
      super(FieldGrouper.NO_OPTION, Option.class, customField);
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable Option from, @Nullable Option to) {
      return CoreEffects.setCascadeCustomField(issue, myCustomField, to);
    }
  }

  /**
   * Sets a project picker custom field to the target project.
   */
  class ProjectCustomFieldMover extends CustomFieldMover<Project> {
    public ProjectCustomFieldMover(@NotNull CustomField customField) {
      super(FieldGrouper.NO_PROJECT, Project.class, customField);
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable Project from, @Nullable Project to) {
      return CoreEffects.setProjectPickerCustomField(issue, myCustomField, to);
    }
  }

  /**
   * Sets a single-user custom field to the target user.
   */
  class SingleUserCustomFieldMover extends CustomFieldMover<ApplicationUser> {
    public SingleUserCustomFieldMover(@NotNull CustomField customField) {
      super(FieldGrouper.NO_USER, ApplicationUser.class, customField);
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable ApplicationUser from, @Nullable ApplicationUser to) {
      return CoreEffects.setSingleUserCustomField(issue, myCustomField, to);
    }
  }

  /**
   * Sets a single-version custom field to the target version. Unlike the multi-version handler, it
   * adds no project or archived check.
   */
  class SingleVersionCustomFieldMover extends CustomFieldMover<Version> {
    public SingleVersionCustomFieldMover(@NotNull CustomField customField) {
      super(FieldGrouper.NO_VERSION, Version.class, customField);
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable Version from, @Nullable Version to) {
      return CoreEffects.setSingleVersionCustomField(issue, myCustomField, to);
    }
  }
  /**
   * Sets a single-group custom field to the target group.
   */
  class SingleGroupCustomFieldMover extends CustomFieldMover<Group> {
    public SingleGroupCustomFieldMover(@NotNull CustomField customField) {
      super(FieldGrouper.NO_GROUP, Group.class, customField);
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable Group from, @Nullable Group to) {
      return CoreEffects.setSingleGroupCustomField(issue, myCustomField, to);
    }
  }

  /**
   * The group values here are issues. The picker field is set through ScriptRunnerUtil to the
   * target issue.
   */
  class SingleCustomFieldMover extends CustomFieldMover<Issue> {
    public SingleCustomFieldMover(@NotNull CustomField customField) {
      super(FieldGrouper.NO_ISSUE, Issue.class, customField);
    }

    @Override
    public @NotNull StoredEffect createEffect(@NotNull Issue issue, @Nullable Issue from, @Nullable Issue to) {
      return ScriptRunnerUtil.setIssuePickerCustomField(issue, myCustomField, to);
    }
  }

  /**
   * Handles object custom fields. It extends the base class directly, so generic items get only
   * the base class handling.
   */
  class InsightObjectFieldMover extends AbstractFieldMover<InsightObject> {
    private final CustomField myCustomField;

    public InsightObjectFieldMover(CustomField customField) {
      super(FieldGrouper.NO_INSIGHT_OBJECT, InsightObject.class);
      myCustomField = customField;
    }

    @Override
    protected void moveIssue(
        long rowId,
        @NotNull Issue issue,
        boolean clear,
        @Nullable InsightObject from,
        @Nullable InsightObject to,
        @NotNull StructureGenerator.HandlingContext context
    ) {
      final StoredEffect stored;
      // As in the multi-value handlers, clear empties the whole field, while a normal move swaps
      // the from object for the to object.
      if (clear) {
        stored = createSetEffect(issue, Collections.emptySet());
      } else {
        stored = createMoveEffect(issue, from, to);
      }
      EffectBasedActionEffects effects = new EffectBasedActionEffects(stored, myExtensionService);
      // The stored effect goes through the same wrapper, so the inverse only works after the
      // forward action has applied.
      context.effect(effects.effect(), effects.inverse());
    }

    private @NotNull StoredEffect createSetEffect(@NotNull Issue issue, @NotNull Collection<InsightObject> values) {
      return InsightObjectEffectProvider.Companion.setEffect(issue, myCustomField, values);
    }

    private @NotNull StoredEffect createMoveEffect(@NotNull Issue issue, @Nullable InsightObject from, @Nullable InsightObject to) {
      return InsightObjectEffectProvider.Companion.moveEffect(issue, myCustomField, from, to);
    }
  }
}
