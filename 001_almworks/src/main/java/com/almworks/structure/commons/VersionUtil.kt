package com.almworks.structure.commons

import java.util.regex.Pattern

object VersionUtil {

    /**
     * Only a leading major.minor is required; trailing text such as "-SNAPSHOT" or a fourth part
     * is ignored, so "7.0.4-m1" gives 70004.
     */
    private val VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)(\\.(\\d+))?")

    /**
     * The returned signature is the composition of major version (multiplied by 10000),
     * minor version (multiplied by 100), and, if present, micro version. The major and minor versions are obligatory.
     *
     * Example: 7.0.4 is 70004
     */
    @JvmStatic
    fun getVersionSignature(version: String?): Int {
        if (version == null)
            return 0
        try {
            val m = VERSION_PATTERN.matcher(version)
            if (!m.find())
                return 0
            var r = Integer.parseInt(m.group(1)) * 10000 + Integer.parseInt(m.group(2)) * 100
            val micro = m.group(4)
            // A micro part too large for an int is dropped rather than zeroing the whole
            // signature.
            if (micro != null && micro.length > 0) {
                try {
                    r += Integer.parseInt(micro)
                } catch (ignored: NumberFormatException) {
                }

            }
            return r
        } catch (e: NumberFormatException) {
            // Major or minor too large to parse yields 0, as does null or unmatched input.
            return 0
        }

    }
}
