/*
 * Serves an anonymous GET that reports the current license state with a signature. The license
 * data from LicenseInfoProvider is copied into a LicenseInfoModel, and the caller's timestamp is
 * echoed back in it. sign then hashes the license bytes, four fixed int constants and that same
 * timestamp, so each reply's signature is bound to the timestamp the caller sent.
 */
package com.almworks.jira.client.rest;

import com.almworks.jira.client.license.LicenseInfo;
import com.almworks.jira.client.license.LicenseInfoProvider;
import com.almworks.jira.client.rest.model.LicenseInfoModel;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/licenseInfo")
public class LicenseInfoResource {
  private static final Logger log = LoggerFactory.getLogger(LicenseInfoResource.class);

  private final LicenseInfoProvider myLicenseInfoProvider;

  /**
   * Each resource instance builds its own provider over the injected license storage manager.
   */
  public LicenseInfoResource(ThirdPartyPluginLicenseStorageManager licenseManager) {
    myLicenseInfoProvider = new LicenseInfoProvider(licenseManager);
  }

  @GET
  @AnonymousAllowed
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response getMessage(@QueryParam("timestamp") long timestamp) {
    final LicenseInfo li = myLicenseInfoProvider.getLicenseInfo();
    final LicenseInfoModel lim = new LicenseInfoModel();
    lim.setStatus(li.getStatusString());
    lim.setDecription(li.getDescription());
    lim.setExpiration(li.getExpiration());
    lim.setMaintenanceExpiration(li.getMaintenanceExpiration());
    lim.setNearlyExpired(li.isNearlyExpired());
    lim.setMaintenanceNearlyExpired(li.isMaintenanceNearlyExpired());
    lim.setTimestamp(timestamp);
    // The signature covers the same timestamp set on the model just above, so both must use the
    // one value.
    final String sign = sign(li, timestamp);
    lim.setSign(sign);
    return Response.ok(lim).build();
	}

  private static String sign(LicenseInfo licenseInfo, long timestamp) {
    try {
      final byte[] licenseBytes = licenseInfo.getBytes();
      // license bytes, a fixed 16-byte salt and the timestamp are hashed together
      final ByteBuffer signatureBytes = ByteBuffer.allocate(licenseBytes.length + (16 + 8))
          .put(licenseBytes)
          .putInt(155104068)
          .putInt(353744163)
          .putInt(106833323)
          .putInt(562047260)
          .putLong(timestamp);
      // SHA-256 yields 32 bytes, which Base64-encode to 44 ASCII characters including one '=' pad.
      final byte[] encodedLicenseBytes = Base64.encodeBase64(MessageDigest.getInstance("SHA-256").digest(signatureBytes.array()));
      return new String(encodedLicenseBytes, Charset.forName("UTF-8"));
    } catch (UnsupportedCharsetException ex) {
      log.error("Cannot package license info: No UTF-8");
      return "";
    } catch (NoSuchAlgorithmException e) {
      log.error("Cannot package license info");
      return "";
    }
  }

}
