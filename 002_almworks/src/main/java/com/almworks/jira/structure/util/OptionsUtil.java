/*
 * Builds the display text for a cascading select option as its values from the top level down,
 * joined with " - ". A Jira Option is walked upward through its parents and each value is put in
 * front. A CustomFieldOptionJsonBean is walked downward through its child and each value is
 * appended. One generic method does the walk and takes a traversal object that supplies the next
 * item, its text and the direction.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.rest.json.beans.CustomFieldOptionJsonBean;

import java.util.LinkedList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OptionsUtil {
    private OptionsUtil() {
    }

    public static String buildCascadingText(@Nonnull Option option) {
        return buildCascadingText(option, new OptionTraversal());
    }

    public static String buildCascadingText(@Nonnull CustomFieldOptionJsonBean option) {
        return buildCascadingText(option, new OptionJsonBeanTraversal());
    }

    private static <T> String buildCascadingText(T item, CascadingItemTraversal<T> itemTraversal) {
        // A single-level item returns its own value with no separator.
        if (itemTraversal.getNextItem(item) == null) {
            return itemTraversal.getItemTextValue(item);
        }

        LinkedList<String> values = new LinkedList<>();

        // The insertion end follows the direction, so the text always starts with the top level;
        // for an Option "Small" whose parent is "Size", the text is "Size - Small".
        Consumer<String> valueInserter = itemTraversal.isUpwardsDirection() ? values::addFirst : values::addLast;
        valueInserter.accept(itemTraversal.getItemTextValue(item));

        T nextLevelItem = itemTraversal.getNextItem(item);
        int i = 0;
        // At most ten items past the starting one are read, so the text has at most eleven values
        // even if a chain loops back on itself.
        while (nextLevelItem != null && i < 10) {
            valueInserter.accept(itemTraversal.getItemTextValue(nextLevelItem));
            nextLevelItem = itemTraversal.getNextItem(nextLevelItem);
            i++;
        }
        return String.join(" - ", values);
    }

    private static abstract class CascadingItemTraversal<T> {
        /**
         * True means the next item is the parent, so values must be inserted at the front.
         */
        private final boolean upwardDirection;

        private CascadingItemTraversal(boolean upwardDirection) {
            this.upwardDirection = upwardDirection;
        }

        @Nullable
        abstract T getNextItem(@Nonnull T item);

        abstract String getItemTextValue(@Nonnull T item);

        private boolean isUpwardsDirection() {
            return upwardDirection;
        }
    }

    private static class OptionTraversal extends CascadingItemTraversal<Option> {
        private OptionTraversal() {
            super(true);
        }

        @Nullable
        @Override
        Option getNextItem(@Nonnull Option option) {
            return option.getParentOption();
        }

        @Override
        String getItemTextValue(@Nonnull Option option) {
            return option.getValue();
        }
    }

    private static class OptionJsonBeanTraversal extends CascadingItemTraversal<CustomFieldOptionJsonBean> {
        private OptionJsonBeanTraversal() {
            super(false);
        }

        @Nullable
        @Override
        CustomFieldOptionJsonBean getNextItem(@Nonnull CustomFieldOptionJsonBean item) {
            return item.getChild();
        }

        @Override
        String getItemTextValue(@Nonnull CustomFieldOptionJsonBean item) {
            return item.getValue();
        }
    }
}
