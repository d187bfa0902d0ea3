/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package org.ofbiz.core.entity;

/** A condition given as SQL text. */
public class EntityWhereString extends EntityCondition {
    private final String mySqlString;

    public EntityWhereString(String sqlString) {
        mySqlString = sqlString;
    }

}
