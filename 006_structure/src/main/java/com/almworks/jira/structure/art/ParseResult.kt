/*
 * Holds either a parsed Duration on success or an error message on failure.
 */
package com.almworks.jira.structure.art

import java.time.Duration

sealed interface ParseResult {
	class Success(val value: Duration) : ParseResult
	class ParseError(val error: String) : ParseResult
}
