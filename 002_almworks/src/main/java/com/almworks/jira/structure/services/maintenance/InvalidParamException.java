/*
 * A checked exception type that carries no message, cause or extra state.
 */
package com.almworks.jira.structure.services.maintenance;

class InvalidParamException extends Exception {
}
