package com.almworks.jira.structure.api;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Checks the text forms, errors, parameters, specs and forest changes of the public API types.
 */
class ApiValuesTest {
  @Test
  void itemIdentityTextFormRoundTrips() throws ParseException {
    ItemIdentity issue = CoreIdentities.issue(10);
    ItemIdentity user = CoreIdentities.user("a/b");
    // The issue identity's text form is its type, a slash, then the numeric id.
    assertEquals("com.almworks.jira.structure:type-issue/10", issue.toString());
    assertEquals(issue, ItemIdentity.parse(issue.toString()));
    // A user id containing a slash must survive the round trip unchanged.
    assertEquals(user, ItemIdentity.parse(user.toString()));
    assertEquals("a/b", ItemIdentity.parse(user.toString()).getStringId());
    // Text with no slash, and a non-numeric id, are both refused with ParseException.
    assertThrows(ParseException.class, () -> ItemIdentity.parse("no-slash"));
    assertThrows(ParseException.class, () -> ItemIdentity.parse("type/notanumber"));
  }

  @Test
  void errorsBuildExceptionsWithTheirCategory() {
    StructureException e = StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(12L).withoutMessage();
    assertTrue(e.getError().isNotFoundError());
    assertFalse(e.getError().isPermissionError());
    assertEquals(12, e.getStructure());
    // Even without a message, the structure id appears in the exception's message as
    // "structure:12".
    assertTrue(e.getMessage().contains("structure:12"));
    assertTrue(StructureErrors.ITEM_EDIT_DENIED.isPermissionError());
  }

  @Test
  void parametersAreReadFromFormsAndJson() {
    Map<String, Object> form = new HashMap<>();
    form.put("a", new String[] {"5", "6"});
    form.put("b", Arrays.asList("x", "y"));
    form.put("c", "true");
    // Of the array {"5", "6"}, only the first value is read.
    assertEquals("5", StructureUtil.getSingleParameter(form, "a"));
    assertEquals(Long.valueOf(5), StructureUtil.getSingleParameterLong(form, "a"));
    assertEquals(Arrays.asList("x", "y"), StructureUtil.getMultiParameter(form, "b"));
    assertTrue(StructureUtil.getSingleParameterBoolean(form, "c"));
    // "x" is not a number, so the result is null rather than an exception.
    assertNull(StructureUtil.getSingleParameterLong(form, "b"));
    assertEquals(Collections.singletonMap("k", 1), StructureUtil.fromJson("{\"k\":1}"));
    // Broken JSON gives null, not an exception.
    assertNull(StructureUtil.fromJson("{broken"));
  }

  @Test
  void nestedAttributeSpecIsReadBack() {
    AttributeSpec<Long> spent = new AttributeSpec<>("timespent", ValueFormat.DURATION);
    AttributeSpec<Long> sum = AttributeSpecBuilder.create("sum", ValueFormat.DURATION).params().setAttribute(spent).build();
    // A nested attribute spec reads back the same whether the format is given on the call or
    // afterwards.
    assertEquals(spent, sum.getParams().getAttributeParameter(null).as(ValueFormat.DURATION));
    assertEquals(spent, sum.getParams().getAttributeParameter(ValueFormat.DURATION));
  }

  @Test
  void forestChangesApplyToArrayForest() throws StructureException {
    // 1 with children 2 and 3; 4 at the top level
    ArrayForest forest = new ArrayForest(LongArray.create(1, 2, 3, 4), IntArray.create(0, 1, 1, 0));
    // Row 3 ends up as the only child of 4: 1(2), 4(3).
    ForestChange.move(4, 0, LongArray.create(3)).apply(forest);
    assertEquals(LongArray.create(1, 2, 4, 3), forest.getRows());
    assertEquals(IntArray.create(0, 1, 0, 1), forest.getDepths());
    // The top level becomes 4, 1, each row keeping its subtree: 4(3), 1(2).
    ForestChange.reorder(0, LongArray.create(4, 1)).apply(forest);
    assertEquals(LongArray.create(4, 3, 1, 2), forest.getRows());
    // Removing 4 removes its child 3 as well.
    ForestChange.remove(LongArray.create(4)).apply(forest);
    assertEquals(LongArray.create(1, 2), forest.getRows());
    // 5 lands after 2 among the children of 1, so it sits at depth 1.
    ForestChange.add(1, 2, new ArrayForest(5)).apply(forest);
    assertEquals(LongArray.create(1, 2, 5), forest.getRows());
    assertEquals(1, forest.getDepth(2));
    // Row 99 is not in the forest, so applying this change throws.
    assertThrows(RuntimeException.class, () -> ForestChange.add(99, 0, new ArrayForest(6)).apply(forest));
  }

  @Test
  void forestSpecKeepsItsSourceThroughJson() {
    ForestSpec spec = ForestSpec.builder().setStructureId(7L).setSkeleton(true).setSecured(true).setUserKey("u")
      .addTransformation("filter", Collections.singletonMap("q", "x")).build();
    // Both a structure spec and a query spec must come back equal after going to REST form and
    // back.
    assertEquals(spec, ForestSpec.fromRest(spec.toRest()));
    ForestSpec query = ForestSpec.builder().setSQuery("jql", "x").setUserKey("u").build();
    assertEquals(query, ForestSpec.fromRest(query.toRest()));
    // Dropping the transformations keeps the skeleton structure and the secured user.
    assertEquals(ForestSpec.skeleton(7).secure("u"), spec.getUntransformedSpec());
    assertFalse(spec.getUnsecured().isSecured());
    // A spec with no source is refused.
    assertThrows(IllegalArgumentException.class, () -> ForestSpec.builder().build());
  }

  @Test
  void bulkFilterKeepsOrderAcrossChunks() {
    // With 3 as the chunk argument the input is filtered over several calls; the found values must
    // still come out in input order.
    StructureQueryConstraint.Sequence even = new StructureQueryConstraint.BulkFilter(IntArray.create(1, 2, 3, 4, 5, 6, 8).iterator(), 3) {
      @Override
      protected void bulkFilter(IntList indices, StructureQueryConstraint.Acceptor acceptor) {
        for (int i = 0; i < indices.size(); i++) {
          if (indices.get(i) % 2 == 0) acceptor.accept(indices.get(i));
        }
      }
    };
    IntArray found = new IntArray();
    for (IntIterator it : even) found.add(it.value());
    assertEquals(IntArray.create(2, 4, 6, 8), found);
    // EMPTY yields nothing.
    assertFalse(StructureQueryConstraint.Sequence.EMPTY.hasNext());
  }
}
