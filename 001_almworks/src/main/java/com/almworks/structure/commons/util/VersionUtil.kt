package com.almworks.structure.commons.util

import java.util.regex.Pattern

object VersionUtil {
  private val VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)(\\.(\\d+))?")

  /**
   * @param version version string in form N.M[.L], like 6.2 or 1.2.3
   *
   * @return signature version (6.2 => 60200, 1.2.3 => 10203) or 0 if version string has unknown format
   */
  @JvmStatic
  fun getVersionSignature(version: String?): Int {
    if (version == null) return 0

    try {
      val m = VERSION_PATTERN.matcher(version)
      if (!m.find()) return 0
      // Major and minor weigh 10000 and 100: "6.2" gives 60200, "1.2.3" gives 10203; text after
      // the match is ignored.
      var r = m.group(1).toInt() * 10000 + m.group(2).toInt() * 100
      val micro = m.group(4)
      if (micro != null && micro.isNotEmpty()) {
        try {
          r += micro.toInt()
        } catch (e: NumberFormatException) {
        }
      }
      return r
    } catch (e: NumberFormatException) {
      return 0
    }
  }

}
