/*
 * Grades a probability error into three levels, declared high to low.
 */
package com.almworks.structure.gantt.action.data

enum class ProbabilityError { HIGH, MODERATE, LOW }
