/* Stand-in for the maker's primitive collections library, written from the project's callers. */
package com.almworks.integers;
