/*
 * Turns an uploaded, possibly nested action description into a list of actions and applies each
 * one to a structure's forest. decode walks the RestUploadableAction tree, passing the action name
 * down from parents to children. Each leaf becomes one action through a factory looked up by name
 * ("move", "add", "delete" or "merge"). BaseAction checks the fields each kind needs when it is
 * built, checkIssueAccess tests whether the current user can see every issue involved, and apply
 * makes the change through a ForestAccessor, returning StructureExceptions in a list instead of
 * throwing them.
 */
package com.almworks.jira.structure.rest;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.rest.data.InvalidDataException;
import com.almworks.jira.structure.rest.data.RestUploadableAction;
import com.almworks.jira.structure.services.ArrayForest;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.issue.search.SearchException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploadable actions
 */
public abstract class UploadedAction {
    /**
     * Builds one action for a leaf node; may reject the node's data with InvalidDataException.
     */
    public interface ActionFactory {
        UploadedAction create(long structure, RestUploadableAction info) throws InvalidDataException;
    }

    private static final Logger logger = LoggerFactory.getLogger(UploadedAction.class);
    /**
     * Read-only name-to-factory table; a name not in it is rejected by getFactory.
     */
    private static final Map<String, ActionFactory> FACTORIES;

    static {
        Map<String, ActionFactory> map = new HashMap<String, ActionFactory>();
        map.put("move", Move.FACTORY);
        map.put("add", Add.FACTORY);
        map.put("delete", Delete.FACTORY);
        map.put("merge", Merge.FACTORY);
        FACTORIES = Collections.unmodifiableMap(map);
    }

    public static List<UploadedAction> decode(long structure, RestUploadableAction rua) throws InvalidDataException {
        // Sized for the direct children, or 1 for a single leaf; deeper nesting simply grows the
        // list.
        List<UploadedAction> result = new ArrayList<UploadedAction>(rua.actions == null ? 1 : rua.actions.size());
        decode0(structure, null, rua, result);
        return result;
    }

    /**
     * A node's own action overrides the inherited one; for example, add with children {issue:1}
     * and {action:"delete", issue:2} yields Add(1) then Delete(2). An empty actions list adds
     * nothing, and a leaf with no name anywhere looks up null and fails as an unknown action.
     */
    private static void decode0(long structure, String action, RestUploadableAction rua, List<UploadedAction> result)
            throws InvalidDataException
    {
        if (rua.action != null)
            action = rua.action;
        if (rua.actions == null)
            result.add(getFactory(action).create(structure, rua));
        else {
            for (RestUploadableAction rua0 : rua.actions) {
                decode0(structure, action, rua0, result);
            }
        }
    }

    private static ActionFactory getFactory(String action) throws InvalidDataException {
        ActionFactory factory = FACTORIES.get(action);
        if (factory == null)
            throw new InvalidDataException("unknown action " + action);
        return factory;
    }

    public abstract List<StructureException> apply(ForestAccessor access);

    public abstract boolean checkIssueAccess(StructurePluginHelper helper);

    public static abstract class BaseAction extends UploadedAction {
        /**
         * With more than 25 issues, access is checked with one search; with fewer, issues are
         * checked one by one.
         */
        private static final int MATCH_THRESHOLD = 25;

        protected final long myStructure;
        protected final LongList myIssues;
        protected final Forest myForest;
        /**
         * Parent issue for placement, where 0 means the top level; -1 when the action has no
         * placement.
         */
        protected final long myUnder;
        protected final long myAfter;
        /**
         * When true, myAfter holds the "before" issue, and getAfter must turn it into a real
         * "after" sibling.
         */
        protected final boolean myInverseAfter;
        private List<StructureException> myExceptions;

        public BaseAction(long structure, RestUploadableAction action, String name, boolean issues, boolean forest,
            boolean placement) throws InvalidDataException
        {
            myStructure = structure;
            // The three flags choose which fields this kind requires: issues, forest and/or
            // placement.
            myIssues = issues ? LongArray.create(requireIssues(action, name)) : null;
            myForest = forest ? requireForest(action, name) : null;
            if (placement) {
                requirePlacement(action, name);
                // Unboxing is safe here because requirePlacement has just rejected a null under
                // and the case where both after and before are null.
                myUnder = action.under;
                // If both before and after are given, before wins.
                if (action.before != null) {
                    myAfter = action.before;
                    myInverseAfter = true;
                } else {
                    myAfter = action.after;
                    myInverseAfter = false;
                }
            } else {
                myUnder = -1;
                myAfter = -1;
                myInverseAfter = false;
            }
        }

        /**
         * A single issue takes precedence over the issues list; null entries are rejected, but an
         * empty list is accepted.
         */
        private static Collection<Long> requireIssues(RestUploadableAction action, String name) throws InvalidDataException {
            if (action.issue != null)
                return Collections.singletonList(action.issue);
            if (action.issues != null) {
                for (Long issue : action.issues)
                    if (issue == null)
                        throw new InvalidDataException("issue cannot be null for " + name);
                return action.issues;
            }
            throw new InvalidDataException("issue or issues are required for " + name);
        }

        private static void requirePlacement(RestUploadableAction action, String name) throws InvalidDataException {
            if (action.under == null)
                throw new InvalidDataException("under is required for " + name);
            if (action.after == null && action.before == null)
                throw new InvalidDataException("either after or before is required for " + name);
        }

        private static Forest requireForest(RestUploadableAction action, String name) throws InvalidDataException {
            if (action.forest == null)
                throw new InvalidDataException("forest is required for " + name);
            return decodeForest(action.forest);
        }

        /**
         * Format is comma-separated "issue:depth" pairs, so "10:0,11:1,12:0" gives issues
         * [10,11,12] and depths [0,1,0]. Null or empty input gives an empty forest.
         */
        private static Forest decodeForest(String encoded) throws InvalidDataException {
            if (encoded == null || encoded.isEmpty())
                return new ArrayForest();
            LongArray issues = new LongArray();
            IntArray depths = new IntArray();
            for (String s : encoded.split(",")) {
                int colon = s.indexOf(':');
                // The colon must have text on both sides, so ":1" and "10:" are rejected before
                // any number is parsed.
                if (colon <= 0 || colon >= s.length() - 1)
                    throw new InvalidDataException("cannot parse forest: " + s);
                long issue;
                int depth;
                try {
                    issue = Long.parseLong(s.substring(0, colon));
                    depth = Integer.parseInt(s.substring(colon + 1));
                } catch (NumberFormatException e) {
                    throw new InvalidDataException("cannot parse forest: " + s);
                }
                issues.add(issue);
                depths.add(depth);
            }
            return new ArrayForest(issues, depths, true);
        }

        @Override
        public boolean checkIssueAccess(StructurePluginHelper helper) {
            // Only positive ids are checked, because 0 and -1 stand for the top level and for no
            // placement.
            if (myUnder > 0 && helper.getIssueError(myUnder, false) != null)
                return false;
            if (myAfter > 0 && helper.getIssueError(myAfter, false) != null)
                return false;
            if (myIssues != null && !checkIssueAccess(myIssues, helper))
                return false;
            if (myForest != null && !checkIssueAccess(myForest.getIssues(), helper))
                return false;
            return true;
        }

        private boolean checkIssueAccess(LongList issues, StructurePluginHelper helper) {
            // Issues that matchIssues reports into invisible mean denial; a search failure is also
            // treated as denial.
            if (issues.size() > MATCH_THRESHOLD) {
                LongArray invisible = new LongArray();
                try {
                    helper.matchIssues(issues, helper.getUser(), null, false, false, invisible);
                } catch (SearchException e) {
                    logger.warn("Error checking issue access", e);
                    return false;
                }
                return invisible.isEmpty();
            } else {
                for (LongIterator it : issues) {
                    if (helper.getIssueError(it.value(), false) != null)
                        return false;
                }
            }
            return true;
        }

        // Turns a "before" position into the sibling that the new items should follow; 0 means first position
        protected long getAfter(ForestAccessor access) throws StructureException {
            if (!myInverseAfter)
                return myAfter;
            Forest forest = access.getForest(myStructure);
            if (forest == null)
                return 0;
            // underIndex stays -1 for the top level. An under issue that is not in the forest
            // falls back to position 0.
            int underIndex = myUnder == 0 ? -1 : forest.indexOf(myUnder);
            if (myUnder > 0 && underIndex < 0)
                return 0;
            int k;
            int beforeIndex = myAfter == 0 ? -1 : forest.indexOf(myAfter);
            // A before issue that is absent, or 0, means the new items go after the last child of
            // under.
            if (beforeIndex < 0)
                return forest.getLastChildByIndex(underIndex);
            if (beforeIndex <= underIndex + 1)
                return 0;
            // depth is the depth of under's children; a before issue shallower than that lies
            // outside under's subtree, so the items are appended at the end.
            int depth = underIndex < 0 ? 0 : forest.getDepth(underIndex) + 1;
            if (forest.getDepth(beforeIndex) < depth)
                return forest.getLastChildByIndex(underIndex);
            // With rows A(d0), B(d1), C(d1) and under A, before C gives k=2; its predecessor at
            // depth 1 is B, so the result is B. If k is the first child, 0 is returned.
            k = forest.getPathIndexAtDepth(beforeIndex, depth);
            if (k <= underIndex + 1)
                return 0;
            k = forest.getPathIndexAtDepth(k - 1, depth);
            if (k <= underIndex)
                return 0;
            return forest.getIssue(k);
        }

        /**
         * Cleared at the start of each apply so a reused action does not report exceptions from an
         * earlier run.
         */
        protected void clearExceptions() {
            myExceptions = null;
        }

        protected void collectException(StructureException exception) {
            if (myExceptions == null)
                myExceptions = new ArrayList<StructureException>();
            myExceptions.add(exception);
        }

        /**
         * Returns an immutable empty list when nothing has been collected.
         */
        protected List<StructureException> getExceptions() {
            if (myExceptions == null)
                return Collections.emptyList();
            return myExceptions;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName()).append("(");
            sb.append("structure: ").append(myStructure);
            if (myIssues != null)
                sb.append(", issues: ").append(myIssues);
            if (myForest != null)
                sb.append(", forest: ").append(myForest);
            // The -1 sentinel hides under and after for actions without placement.
            if (myUnder >= 0)
                sb.append(", under: ").append(myUnder);
            if (myAfter >= 0)
                sb.append(myInverseAfter ? ", before: " : ", after: ").append(myAfter);
            sb.append(")");
            return sb.toString();
        }
    }

    public static class Move extends BaseAction {
        public static final ActionFactory FACTORY = new ActionFactory() {
            @Override
            public UploadedAction create(long structure, RestUploadableAction action) throws InvalidDataException {
                return new Move(structure, action);
            }
        };

        public Move(long structure, RestUploadableAction action) throws InvalidDataException {
            super(structure, action, "move", true, false, true);
        }

        @Override
        public List<StructureException> apply(ForestAccessor access) {
            long after;
            try {
                // If the anchor cannot be resolved, nothing is moved and only that error is
                // returned.
                after = getAfter(access);
            } catch (StructureException e) {
                return Collections.<StructureException>singletonList(e);
            }
            clearExceptions();
            for (LongIterator it : myIssues) {
                try {
                    // Each issue that moves becomes the anchor for the next one, so issues [7,8]
                    // after 3 end up as 3, 7, 8. A refused or failed move leaves the anchor
                    // unchanged, and the loop goes on.
                    if (access.moveSubtree(myStructure, it.value(), myUnder, after))
                        after = it.value();
                } catch (StructureException e) {
                    collectException(e);
                }
            }
            return getExceptions();
        }
    }

    public static class Add extends BaseAction {
        public static final ActionFactory FACTORY = new ActionFactory() {
            @Override
            public UploadedAction create(long structure, RestUploadableAction action) throws InvalidDataException {
                return new Add(structure, action);
            }
        };

        public Add(long structure, RestUploadableAction action) throws InvalidDataException {
            super(structure, action, "add", true, false, true);
        }

        @Override
        public List<StructureException> apply(ForestAccessor access) {
            long after;
            try {
                after = getAfter(access);
            } catch (StructureException e) {
                return Collections.<StructureException>singletonList(e);
            }
            clearExceptions();
            for (LongIterator it : myIssues) {
                try {
                    // Same chaining as Move: each added issue becomes the anchor for the next, and
                    // failures are collected without stopping the loop.
                    if (access.addIssue(myStructure, it.value(), myUnder, after))
                        after = it.value();
                } catch (StructureException e) {
                    collectException(e);
                }
            }
            return getExceptions();
        }
    }

    public static class Delete extends BaseAction {
        public static final ActionFactory FACTORY = new ActionFactory() {
            @Override
            public UploadedAction create(long structure, RestUploadableAction action) throws InvalidDataException {
                return new Delete(structure, action);
            }
        };

        public Delete(long structure, RestUploadableAction action) throws InvalidDataException {
            super(structure, action, "delete", true, false, false);
        }

        @Override
        public List<StructureException> apply(ForestAccessor access) {
            clearExceptions();
            for (LongIterator it : myIssues) {
                try {
                    // Each subtree is removed on its own, so one failure does not stop the other
                    // removals.
                    access.removeSubtree(myStructure, it.value());
                } catch (StructureException e) {
                    collectException(e);
                }
            }
            return getExceptions();
        }
    }

    public static class Merge extends BaseAction {
        public static final ActionFactory FACTORY = new ActionFactory() {
            @Override
            public UploadedAction create(long structure, RestUploadableAction action) throws InvalidDataException {
                return new Merge(structure, action);
            }
        };

        public Merge(long structure, RestUploadableAction action) throws InvalidDataException {
            super(structure, action, "merge", false, true, true);
        }

        @Override
        public List<StructureException> apply(ForestAccessor access) {
            try {
                // The whole forest is merged in one call; an error from getAfter or from the merge
                // is returned as a single-element list.
                access.mergeForest(myStructure, myForest, myUnder, getAfter(access));
                return Collections.emptyList();
            } catch (StructureException e) {
                return Collections.singletonList(e);
            }
        }
    }
}
