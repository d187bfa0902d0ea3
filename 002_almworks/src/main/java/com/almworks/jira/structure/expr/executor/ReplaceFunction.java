package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReplaceFunction implements ExprFunction {
    /**
     * Matches a "$" preceded by an even number of backslashes, that is, a "$" that is not already
     * escaped.
     */
    private static final Pattern UNESCAPED_DOLLAR = Pattern.compile("(?<!\\\\)(\\\\\\\\)*\\$");

    @Override
    @Nullable
    public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        arguments.require(2, 3);

        String target = arguments.getStringRepresentation(0);
        if (target == null) {
            return SpecialExprValue.UNDEFINED;
        }

        // A missing pattern becomes an empty string, and surrounding whitespace is dropped before
        // the match strategy is chosen.
        String pattern = StructureUtil.nn(arguments.getString(1)).trim();
        ExprExecutorUtil.StringMatchStrategy strategy = ExprExecutorUtil.getMatchStrategy(pattern);
        if (strategy == null) {
            return arguments.get(0);
        }

        String replacement = arguments.getStringWithDefault(2, "");
        String result = replaceAll(target, replacement, strategy);
        return ExprValue.of(result);
    }

    private String replaceAll(String target, String replacement, ExprExecutorUtil.StringMatchStrategy strategy) {
        Matcher matcher = strategy.getPattern().matcher(target);
        if (!strategy.isUserProvidedRegex()) {
            // Non-regex patterns treat the replacement literally, so "$" and "\" are never group
            // references.
            return matcher.replaceAll(Matcher.quoteReplacement(replacement));
        }

        // A user-provided regex could contain references to groups that don't exist.
        try {
            return matcher.replaceAll(replacement);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            // The replacement in that case could contain "$" symbols which are not
            // meant to be interpreted as references to groups.
            // So, first we need to mask these "$" symbols (which are not already "\$").

            replacement = UNESCAPED_DOLLAR.matcher(replacement).replaceAll("\\\\$0");
            return matcher.replaceAll(replacement);
        }
    }
}
