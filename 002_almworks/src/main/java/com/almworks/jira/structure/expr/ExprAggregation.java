package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An aggregation of a formula: "name#modifiers{content}" is computed as the attribute this creates.
 */
public interface ExprAggregation {
  /**
   * @param content the text inside the braces
   * @param modifiers modifier values by canonical name (undefined for a flag)
   * @param exprVariables the attributes bound to the formula's variables, passed on to the content
   * @throws IllegalArgumentException if the modifiers do not fit
   */
  @NotNull
  AttributeSpec<?> createSpec(@NotNull String content, @NotNull Map<String, ExprValue> modifiers,
    @Nullable SpecParams exprVariables) throws IllegalArgumentException;

  /**
   * @return the error in the modifier, or null if it is accepted
   */
  @Nullable
  I18nText validateModifier(String name, ExprValue value);

  /**
   * Checks the content text alone, without modifiers; a problem is thrown as StructureException.
   */
  void validateExpression(String expression) throws StructureException;
}
