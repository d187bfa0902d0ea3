/*
 * Single-value bar change whose old and new values are non-null Strings.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBarTypeChange : RestBarSingleValueChange<String>
