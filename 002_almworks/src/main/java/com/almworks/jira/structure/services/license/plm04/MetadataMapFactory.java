/*
 * Reads license metadata from one X.509 certificate extension into a read-only key-to-value map.
 * The public method fetches the extension bytes and checks them for the marker text. It then hands
 * the text after the marker to a private parser that splits it into pairs. A missing extension or
 * a missing marker gives an empty map instead.
 */
package com.almworks.jira.structure.services.license.plm04;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MetadataMapFactory {
    private static final String PREFIX = "[PLM]:";
    private static final String METADATA_EXT_KEY = "2.16.840.1.113730.1.13";

    public static Map<String, String> parseCertificate(X509Certificate certificate) {
        // The returned bytes are the DER-encoded extension value, so encoding bytes can come
        // before the marker; that is why the code searches with contains and indexOf rather than a
        // start match.
        byte[] extValue = certificate.getExtensionValue(METADATA_EXT_KEY);
        if (extValue == null) {
            return Collections.emptyMap();
        }
        String metadataString = new String(extValue);
        if (!metadataString.contains(PREFIX)) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(generateMap(metadataString));
    }

    private static Map<String, String> generateMap(String metadataString) {
        Map<String, String> map = new HashMap<String, String>();
        String contents = metadataString.substring(metadataString.indexOf(PREFIX) + PREFIX.length());
        if (contents.length() > 0) {
            // Example: "[PLM]:a=1|flag" gives the contents "a=1|flag" and the pairs "a=1" and
            // "flag". The pipe is escaped because split takes a regex.
            String[] pairs = contents.contains("|") ? contents.split("\\|") : new String[]{contents};
            for (String pair : pairs) {
                int equals = pair.indexOf("=");
                // A pair without "=", such as "flag", is stored as a key with a null value.
                if (equals < 0 || equals == pair.length() - 1) {
                    map.put(pair, null);
                } else {
                    String[] pairParts = pair.split("=");
                    map.put(pairParts[0], pairParts[1]);
                }
            }
        }
        return map;
    }
}
