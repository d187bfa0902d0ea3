/*
 * Returns the SHA-1 digest of the item id string as 40 hex characters.
 */
package com.almworks.structure.gantt.attributes

import org.apache.commons.codec.digest.DigestUtils

fun getItemIdHash(itemIdStr: String): String {
    return DigestUtils.sha1Hex(itemIdStr)
}
