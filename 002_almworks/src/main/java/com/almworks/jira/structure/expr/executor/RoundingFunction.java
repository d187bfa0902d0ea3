/*
 * Rounds each value to a number of decimal places with the mode given at construction;
 * extractTrailingParameters supplies the digit count that applyToSingleValue receives as its
 * parameter.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

class RoundingFunction extends MonadicFunction<Integer> {
    private final MathContext myMathContext;
    private final RoundingMode myRoundingMode;

    public RoundingFunction(MathContext mc, RoundingMode roundingMode) {
        myMathContext = mc;
        myRoundingMode = roundingMode;
    }

    @Override
    public Integer extractTrailingParameters(ExprFunctionArguments arguments) {
        arguments.require(0, 1);
        // The default is 0 digits, and the count is capped at the context precision. A negative
        // count rounds left of the point, so -2 turns 1234 into 1200 under HALF_UP.
        return Math.min(arguments.getIntWithDefault(0, 0), myMathContext.getPrecision());
    }

    @Override
    public ExprValue applyToSingleValue(ExprValue value, Integer parameter, ExprFunctionSupport functionSupport) {
        BigDecimal number = functionSupport.getNumberValueInternal(value);
        // A value with no numeric reading gives undefined rather than an error.
        if (number == null) {
            return SpecialExprValue.UNDEFINED;
        } else {
            // 2.345 with 2 digits gives 2.35 under HALF_UP and 2.34 under DOWN.
            return ExprValue.of(number.setScale(parameter, myRoundingMode));
        }
    }
}
