/*
 * Holds two private key suffixes, one for link names and one for link type names.
 */
@file:JvmName("RestSliceDescriptionFactoryKt")

package com.almworks.structure.gantt.rest.data.config

private const val LINK_NAME_KEY_POSTFIX = "LinkName"

private const val LINK_TYPE_NAME_KEY_POSTFIX = "LinkTypeName"
