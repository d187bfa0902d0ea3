/*
 * Returns the 1-based position of the first match of argument 0 within the text of argument 1,
 * searching from the optional 1-based start in argument 2. getMatchStrategy decides how the
 * trimmed needle is matched; a missing strategy, text or match gives undefined.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchFunction implements ExprFunction {
    @Override
    @Nullable
    public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        arguments.require(2, 3);

        String needle = StructureUtil.nn(arguments.getString(0)).trim();
        ExprExecutorUtil.StringMatchStrategy strategy = ExprExecutorUtil.getMatchStrategy(needle);
        if (strategy == null) {
            return SpecialExprValue.UNDEFINED;
        }

        String hay = arguments.getStringRepresentation(1);
        if (hay == null) {
            return SpecialExprValue.UNDEFINED;
        }
        // Converts the 1-based start to a 0-based index: the default 1 gives 0, 3 gives 2, and
        // zero or negative values clamp to 0.
        int startPosition = Math.max(0, arguments.getIntWithDefault(2, 1) - 1);
        // A start past the end gives undefined; empty text always does, since 0 >= 0.
        if (startPosition >= hay.length()) {
            return SpecialExprValue.UNDEFINED;
        }

        Matcher matcher = strategy.getPattern().matcher(hay);
        // find(int) resets the matcher and searches from that index; a match at index 4 is
        // reported as 5.
        if (matcher.find(startPosition)) {
            return ExprValue.of(Long.valueOf(matcher.start() + 1));
        } else {
            return SpecialExprValue.UNDEFINED;
        }
    }
}
