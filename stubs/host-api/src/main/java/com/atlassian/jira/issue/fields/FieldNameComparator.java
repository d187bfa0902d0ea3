/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.util.I18nHelper;
import java.text.Collator;
import java.util.Comparator;

/** Orders fields by their names in the user's language. */
public class FieldNameComparator implements Comparator<Field> {
    private final I18nHelper myI18n;
    private final Collator myCollator = Collator.getInstance();

    public FieldNameComparator(I18nHelper i18n) {
        myI18n = i18n;
    }

    public int compare(Field a, Field b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return myCollator.compare(nameOf(a), nameOf(b));
    }

    private String nameOf(Field field) {
        String name = field.getName();
        if (myI18n != null && field.getNameKey() != null) {
            String text = myI18n.getText(field.getNameKey());
            if (text != null && !text.equals(field.getNameKey())) name = text;
        }
        return name == null ? "" : name;
    }
}
