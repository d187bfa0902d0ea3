/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.entity;

public class Select {
    /** A query on the host's entity engine: the columns, then the entity, then the conditions. */
    public static SelectColumnsContext columns(java.util.List<String> columns) { return new SelectColumnsContext(columns); }
    public static SelectColumnsContext columns(String... columns) { return new SelectColumnsContext(java.util.Arrays.asList(columns)); }
    public static class SelectColumnsContext {
        private final java.util.List<String> myColumns;
        SelectColumnsContext(java.util.List<String> columns) { myColumns = columns; }
        public WhereContext<org.ofbiz.core.entity.GenericValue> from(String entityName) { return new WhereContext<>(entityName, myColumns); }
    }
    public static class WhereContext<E> {
        private final String myEntityName;
        private final java.util.List<String> myColumns;
        private final java.util.List<org.ofbiz.core.entity.EntityCondition> myConditions = new java.util.ArrayList<>();
        private final java.util.List<String> myOrderBy = new java.util.ArrayList<>();
        WhereContext(String entityName, java.util.List<String> columns) { myEntityName = entityName; myColumns = columns; }
        public WhereContext<E> whereCondition(org.ofbiz.core.entity.EntityCondition condition) { myConditions.add(condition); return this; }
        public WhereContext<E> andCondition(org.ofbiz.core.entity.EntityCondition condition) { myConditions.add(condition); return this; }
        public WhereContext<E> andEqual(String field, Object value) { myConditions.add(new org.ofbiz.core.entity.EntityExpr(field, org.ofbiz.core.entity.EntityOperator.EQUALS, value)); return this; }
        public WhereContext<E> orderBy(String... fields) { myOrderBy.addAll(java.util.Arrays.asList(fields)); return this; }
        @SuppressWarnings("unchecked")
        public SelectQuery.ExecutionContext<E> runWith(com.atlassian.jira.ofbiz.OfBizDelegator delegator) {
            return new SelectQuery.ExecutionContext<>((java.util.List<E>) delegator.findByCondition(myEntityName, new org.ofbiz.core.entity.EntityConditionList(myConditions, org.ofbiz.core.entity.EntityOperator.AND), myColumns, myOrderBy));
        }
    }
}
