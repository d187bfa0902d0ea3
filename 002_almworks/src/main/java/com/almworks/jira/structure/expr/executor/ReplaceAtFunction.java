/*
 * Replaces a span of the text form of argument 0 with argument 3, or with an empty string when
 * argument 3 is absent, which deletes the span. The span comes from the range helper, which reads
 * the arguments from index 1 onward.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReplaceAtFunction implements ExprFunction {
    @Override
    @Nullable
    public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        // Three or four arguments are accepted; the replacement is optional.
        arguments.require(3, 4);

        String value = arguments.getStringRepresentation(0);
        if (value == null) {
            return SpecialExprValue.UNDEFINED;
        }

        // range[0] is the inclusive start and range[1] the exclusive end for substring, so
        // "abcdef" with [1,3] and "X" becomes "aXdef".
        int[] range = ExprExecutorUtil.getStringRangeFromExcelKindParameters(arguments, value, 1);
        if (range == null) {
            // With no usable range, the original argument is returned as it stands, not as its
            // string form.
            return arguments.get(0);
        }

        String replacement = arguments.getStringWithDefault(3, "");
        String newValue = value.substring(0, range[0]) + replacement + value.substring(range[1]);
        return ExprValue.of(newValue);
    }
}
