/*
 * Computes a percentile, a quartile or the median of a stream of expression values. It keeps only
 * the numeric elements, sorts them and interpolates linearly between two neighbours at a
 * fractional rank. The three nested subclasses differ only in how they turn their arguments into a
 * fraction between 0 and 1, and each of them then delegates to reduce0. Percentile takes 0 to 100,
 * Quartile takes 0 to 4 in steps of 0.25, and Median takes no argument and uses 0.5.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

abstract class PercentileBasedFunction implements ExprChainableFunction {
    protected ExprValue reduce0(Stream<ExprValue> stream, ExprFunctionSupport args, @NotNull BigDecimal percentage) {
        /*
            This function excludes from the sample all elements which aren't valid numbers.
            Alternatively, we might have issued the ERROR value when invalid numbers are encountered;
            that would mean that extra precaution should have been taken not to include e.g. empty values
            in percentile calculation.
         */

        assert percentage.compareTo(BigDecimal.ZERO) >= 0 && percentage.compareTo(BigDecimal.ONE) <= 0;

        List<BigDecimal> list = ExprExecutorUtil.asNumberStream(stream, args, null).collect(Collectors.toList());

        // If no element yields a number, the sample is empty, so the result is undefined rather
        // than an error.
        if (list.isEmpty()) {
            return ExprValue.undefined();
        }

        // The list is sorted ascending so that position i holds the value of rank i+1; compareTo
        // ignores scale, so 2.0 and 2.00 count as equal here.
        list.sort(BigDecimal::compareTo);

        BigDecimal n = new BigDecimal(list.size());
        // The rank is 1-based, p*(n-1)+1, so p=0 gives rank 1 (the minimum) and p=1 gives rank n
        // (the maximum); for n=5 and p=0.3 the rank is 2.2.
        BigDecimal rank = percentage.multiply(n.subtract(BigDecimal.ONE)).add(BigDecimal.ONE);
        BigDecimal floor = rank.setScale(0, RoundingMode.DOWN);
        // Splits the rank into its whole part and its fraction, so rank 2.2 gives floor 2 and
        // fract 0.2.
        BigDecimal fract = rank.subtract(floor);

        // This is the zero-based index of the lower neighbour, so rank 2.2 gives idx 1; the rank
        // never exceeds n, so idx never exceeds size-1.
        int idx = floor.intValue() - 1;
        // Only p=1 lands on the last element, where no upper neighbour exists; returning it here
        // keeps idx+1 from going past the end.
        if (idx == list.size() - 1) {
            return ExprValue.of(list.get(idx));
        }

        /*
            Linear interpolation.
         */

        BigDecimal vi1 = list.get(idx);
        BigDecimal vi2 = list.get(idx + 1);
        // For sorted [10,20,30,40,50] with p=0.3, idx is 1, vi1=20 and vi2=30, so the result is
        // 20+0.2*10=22.
        BigDecimal result = vi1.add(fract.multiply(vi2.subtract(vi1)));  // (idx, vi1), (idx+1, vi2), (rank, result)
        return ExprValue.of(result);
    }

    public static class Percentile extends PercentileBasedFunction {
        @Override
        public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
            arguments.require(1);

            try {
                BigDecimal percentage = checkPercentage(arguments.get(0));
                // A value below 1, such as 0.25, is used as the fraction as it stands, while 25 is
                // divided down to the same 0.25.
                if (percentage.compareTo(BigDecimal.ONE) >= 0) {
                    // Assume that 100.00 means 100%, so, 1.00 means 1%.
                    percentage = percentage.divide(BigDecimal.valueOf(100L), ExprExecutorUtil.MATH_CONTEXT);
                }
                return reduce0(stream, (ExprFunctionSupport) arguments, percentage);
            } catch (IllegalArgumentException e) {
                return SpecialExprValue.INVALID_VALUE_ERROR;
            }
        }

        @NotNull
        public static BigDecimal checkPercentage(ExprValue value) {
            // Any value that is not a NumberExprValue is rejected here.
            if (!(value instanceof NumberExprValue)) {
                throw new IllegalArgumentException("percentage must be a number");
            }
            BigDecimal numValue = ((NumberExprValue) value).getNumber();
            // The range is inclusive, so 0 and 100 pass while -0.1 and 100.1 throw.
            if (numValue.compareTo(BigDecimal.ZERO) < 0 || numValue.compareTo(BigDecimal.valueOf(100L)) > 0) {
                throw new IllegalArgumentException("invalid percentage value");
            }
            return numValue;
        }
    }

    public static class Quartile extends PercentileBasedFunction {
        @Override
        public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
            return reduce0(stream, (ExprFunctionSupport) arguments, getPercentage(arguments));
        }

        private BigDecimal getPercentage(ExprFunctionArguments arguments) {
            arguments.require(1);
            int q = arguments.getInt(0);
            // q maps to 0, 0.25, 0.5, 0.75 or 1, and q=2 gives the median; out-of-range values
            // throw ErrorValueException directly, where Percentile returns the error value
            // instead.
            if (q < 0 || q > 4) {
                throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
            }
            // 0.25*q is exact as a double, so valueOf gives clean decimals such as 0.75 for q=3.
            return BigDecimal.valueOf(0.25 * q);
        }
    }

    public static class Median extends PercentileBasedFunction {
        @Override
        public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
            arguments.require(0);
            // For four values the rank is 2.5, which averages the second and third sorted values.
            return reduce0(stream, (ExprFunctionSupport) arguments, new BigDecimal("0.5"));
        }
    }
}
