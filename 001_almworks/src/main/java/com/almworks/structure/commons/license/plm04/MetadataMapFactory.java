/*
 * Reads key/value metadata out of one X.509 certificate extension. It returns an unmodifiable map,
 * or an empty map when the extension or the "[PLM]:" marker is absent.
 */
package com.almworks.structure.commons.license.plm04;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MetadataMapFactory {

  private static final String PREFIX = "[PLM]:";
  private static final String METADATA_EXT_KEY = "2.16.840.1.113730.1.13";

  public static Map<String, String> parseCertificate(final X509Certificate certificate) {
    final byte[] extValue = certificate.getExtensionValue(METADATA_EXT_KEY);

    if (extValue == null) {
      return Collections.emptyMap();
    }

    // The extension bytes are the DER-encoded value, so the marker is searched for anywhere in the
    // decoded text rather than at its start.
    final String metadataString = new String(extValue);

    if (!metadataString.contains(PREFIX)) {
      return Collections.emptyMap();
    }

    return Collections.unmodifiableMap(generateMap(metadataString));
  }

  private static Map<String, String> generateMap(final String metadataString) {
    final Map<String, String> map = new HashMap<>();
    final String contents = metadataString.substring(metadataString.indexOf(PREFIX) + PREFIX.length());
    if (contents.length() > 0) {
      final String[] pairs = contents.contains("|") ? contents.split("\\|") : new String[]{contents};
      for (String pair : pairs) {
        final int equals = pair.indexOf("=");
        // A pair with no '=' or ending in '=' is stored whole with a null value: "[PLM]:a=1|b|c="
        // gives a=1, b=null and "c="=null. Later duplicate keys overwrite earlier ones.
        if (equals < 0 || equals == pair.length() - 1) {
          map.put(pair, null);
        } else {
          String[] components = pair.split("=");
          map.put(components[0], components[1]);
        }
      }
    }
    return map;
  }
}
