/*
 * Unchecked exception with no message or fields; only its type carries meaning.
 */
package com.almworks.jira.structure.attribute;

class OutdatedCacheException extends RuntimeException {

}
