/*
 * Builds an HTML hint for a row that lists the generators placed directly beneath it. An aggregate
 * loader reports a row that is itself a user-added generator as Left of its own item id. Any other
 * row is reported as Right of the ids its children reported as Left, or as null when no child did.
 * The hint loader depends on that aggregate and renders each id with the generator's icon and
 * summary, under a localized header, as an HTML list. Both specs share one attribute id and differ
 * only in value format.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.SimpleAttributeProvider;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.loader.AbstractAggregateLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AbstractForestIndependentAttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.generator.GeneratorDriver;
import com.atlassian.fugue.Either;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChildrenGeneratorsHintProvider extends SimpleAttributeProvider {
  public static final String ATTRIBUTE_ID = "children-generators-hint";
  public static final AttributeSpec<String> SPEC = new AttributeSpec<String>(ATTRIBUTE_ID, ValueFormat.HTML);
  /**
   * Custom format for Either values, where Left holds one generator id and Right holds a list of
   * generator ids.
   */
  public static final ValueFormat<Either> AGGREGATE_FORMAT = new ValueFormat<Either>("children-generators-aggregate",
    Either.class);
  public static final AttributeSpec<Either> AGGREGATE_SPEC = new AttributeSpec<Either>(ATTRIBUTE_ID, AGGREGATE_FORMAT);


  private final StructurePluginHelper myHelper;
  private final ItemResolver myItemResolver;

  public ChildrenGeneratorsHintProvider(StructurePluginHelper helper, ItemResolver itemResolver) {
    myHelper = helper;
    myItemResolver = itemResolver;
    registerLoader(new AggregateHintsLoader());
    registerLoader(new HintLoader());
  }

  private class AggregateHintsLoader extends AbstractAggregateLoader<Either> {
    protected AggregateHintsLoader() {
      super(AGGREGATE_SPEC);
    }

    @Override
    public AttributeValue<Either> loadValue(List<AttributeValue<Either>> childrenValues,
      AggregateContext<Either> context) {
      return AttributeValue.of(getAggregateHint(context, childrenValues));
    }

    @Nullable
    private Either<Long, LongList> getAggregateHint(AggregateContext<?> context,
      List<AttributeValue<Either>> childrenValues) {
      // NB: either "generator id" (if generator row) or "list of generator ids" (otherwise)

      Boolean userAdded = context.getValue(UserAddedGeneratorProvider.USER_ADDED_GENERATOR);
      // Using Boolean.TRUE.equals makes a null flag count the same as false.
      if (Boolean.TRUE.equals(userAdded)) {
        // "my" row IS a generator. report it
        return Either.left(context.getRow().getItemId().getLongId());
      }

      // collect the generator ids reported by the children
      LongArray childGenerators = null;
      for (AttributeValue<Either> childValue : childrenValues) {
        Either<Long, LongList> childAggregate = childValue.getValue();
        // Right values are skipped, so only direct generator children count, and lists gathered
        // deeper in the tree are not passed upward. For example, children reporting Left(5),
        // Right([9]) and Left(7) give Right([5, 7]).
        if (childAggregate == null || childAggregate.isRight()) {
          continue;
        }
        // The array is created lazily, so a row with no generator children gets null instead of an
        // empty list.
        if (childGenerators == null) {
          childGenerators = new LongArray();
        }
        childGenerators.add(childAggregate.left().get());
      }
      if (childGenerators != null) {
        return Either.right(childGenerators);
      }
      return null; // nothing to report - no child generators
    }

    @NotNull
    @Override
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      // The user-added flag is declared as a dependency so that context.getValue can read it in
      // getAggregateHint.
      return ImmutableSet.of(UserAddedGeneratorProvider.USER_ADDED_GENERATOR);
    }
  }

  private class HintLoader extends AbstractForestIndependentAttributeLoader<String> {
    protected HintLoader() {
      super(SPEC);
    }

    @NotNull
    @Override
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      // The hint reads the aggregate through the context, so the aggregate must be declared here
      // as a dependency.
      return Collections.singleton(AGGREGATE_SPEC);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.MUST_NOT;
    }

    @NotNull
    @Override
    public AttributeValue<String> loadValue(@NotNull StructureRow row, @NotNull Context context) {
      LongList childGenerators = getChildrenSingleGeneratorsHints(context);
      // A row that is itself a generator carries a Left aggregate and gets a null hint, just like
      // a row without generator children.
      String hint = childGenerators == null ? null : renderChildrenGeneratorsHint(childGenerators);
      return AttributeValue.of(hint);
    }

    @Nullable
    private LongList getChildrenSingleGeneratorsHints(Context context) {
      Either<Long, LongList> value = context.getValue(AGGREGATE_SPEC);
      if (value != null && value.isRight()) {
        return value.right().get();
      }
      return null;
    }

    @NotNull
    private String renderChildrenGeneratorsHint(@NotNull LongList childGenerators) {
      StringBuilder hint = new StringBuilder();
      // For ids [5, 7] the output is a header paragraph followed by a list with two items, one per
      // generator, in list order.
      String hintHeader = myHelper.getI18nHelper().getText("s.ext.gen.hint.header");
      hint.append("<p>").append(hintHeader).append("</p>");
      hint.append("<ul>");
      for (LongIterator it : childGenerators) {
        long generatorId = it.value();
        hint.append("<li>")
          .append(renderSingleGeneratorHint(generatorId))
          .append("</li>");
      }
      hint.append("</ul>");
      return hint.toString();
    }

    @NotNull
    private String renderSingleGeneratorHint(long generatorId) {
      String icon = null;
      String summary = null;
      // NB: the id is a generator id, so the generator item can be resolved directly
      GeneratorDriver driver = myItemResolver.resolveItem(CoreIdentities.generator(generatorId), GeneratorDriver.class);
      // If the id no longer resolves to a generator, the item still appears, with an empty icon
      // and the localized no-summary text.
      if (driver != null) {
        icon = IconProvider.getGeneratorIcon(driver);
        summary = GeneratorSummaryLoader.getSummary(driver);
      }
      if (StringUtils.isBlank(icon)) {
        icon = "";
      }
      if (StringUtils.isBlank(summary)) {
        summary = myHelper.getI18nHelper().getText("s.ext.gen.hint.no-summary");
      }
      // The icon markup goes inside a span with tooltip alignment classes, and the summary text
      // follows it.
      return "<span class=\"s-summary-icon s-tooltip-align\">" + icon + "</span>" + summary;
    }
  }
}
