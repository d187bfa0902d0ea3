package com.almworks.structure.commons.util;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.issue.IssueConstant;

import java.util.Comparator;

/**
 * Orders Jira issue constants by sequence number, then by ID string, with null constants placed
 * after all others.
 */
public class ConstantsSequenceComparator implements Comparator<IssueConstant> {
    public static final ConstantsSequenceComparator COMPARATOR = new ConstantsSequenceComparator();

    @Override
    public int compare(IssueConstant o1, IssueConstant o2) {
        if (o1 == o2)
            return 0;
        if (o1 == null)
            return 1;
        if (o2 == null)
            return -1;
        int r = Long.compare(StructureUtil.nnl(o1.getSequence()), StructureUtil.nnl(o2.getSequence()));
        // The ID fallback gives constants with equal sequence a deterministic order; IDs compare
        // as strings, so "10" sorts before "9".
        return r != 0 ? r : StructureUtil.nn(o1.getId()).compareTo(StructureUtil.nn(o2.getId()));
    }
}
