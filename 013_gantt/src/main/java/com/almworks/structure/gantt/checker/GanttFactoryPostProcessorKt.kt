/*
 * Package prefix that the post-processor uses to recognise bean definitions to remove.
 */
package com.almworks.structure.gantt.checker

const val ALM_PACKAGE_NAME = "com.almworks"
