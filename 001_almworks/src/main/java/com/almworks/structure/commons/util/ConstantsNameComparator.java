package com.almworks.structure.commons.util;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.issue.IssueConstant;

import java.util.Comparator;

/**
 * Orders Jira issue constants by translated name ignoring case and breaks ties by ID, with null
 * constants last; COMPARATOR is a shared instance with no state.
 */
public class ConstantsNameComparator implements Comparator<IssueConstant> {
    public static final ConstantsNameComparator COMPARATOR = new ConstantsNameComparator();

    @Override
    public int compare(IssueConstant o1, IssueConstant o2) {
        if (o1 == o2)
            return 0;
        // A null constant sorts after any non-null one.
        if (o1 == null)
            return 1;
        if (o2 == null)
            return -1;
        String n1 = StructureUtil.nn(o1.getNameTranslation());
        String n2 = StructureUtil.nn(o2.getNameTranslation());
        int r = n1.compareToIgnoreCase(n2);
        if (r != 0)
            return r;
        // IDs compare case-sensitively as strings, so constants whose names differ only in case
        // still get a fixed order.
        return StructureUtil.nn(o1.getId()).compareTo(StructureUtil.nn(o2.getId()));
    }
}
