/*
 * Defines the slice index reported for rows outside every configured slice.
 */
@file:JvmName("ConfigKt")

package com.almworks.structure.gantt.config

const val BASE_SLICE_INDEX = -1
