/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.ofbiz;

public interface OfBizDelegator {
    java.util.List<org.ofbiz.core.entity.GenericValue> findByCondition(String entityName, org.ofbiz.core.entity.EntityCondition entityCondition, java.util.Collection<String> fieldsToSelect, java.util.List<String> orderBy);
    int removeByAnd(String entityName, java.util.Map<String, ?> fields);
    org.ofbiz.core.entity.GenericValue createValue(String entityName, java.util.Map<String, Object> fields);
}
