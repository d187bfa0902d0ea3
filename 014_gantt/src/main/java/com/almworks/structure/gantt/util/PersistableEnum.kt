/*
 * Gives enum constants a rank, which serves as their bit position in enum masks.
 */
package com.almworks.structure.gantt.util

interface PersistableEnum {
    val rank: Int
}
