/*
 * Declares the JQL text that toModel parses when a JQL slice arrives without a query.
 */
@file:JvmName("RestSliceQueryKt")

package com.almworks.structure.gantt.rest.data.config

const val EMPTY_QUERY = ""
