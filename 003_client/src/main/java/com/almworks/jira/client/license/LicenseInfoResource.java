/*
 * REST endpoint at /licenseInfo, open to anonymous callers, that returns the current licence state
 * with a signature. It gets a LicenseInfo from its own LicenseInfoProvider and copies it into a
 * LicenseInfoModel. It then adds the caller's timestamp and a hash that binds the licence bytes to
 * that timestamp.
 */
package com.almworks.jira.client.license;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;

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
	private final static Logger log = LoggerFactory.getLogger(LicenseInfoResource.class);
	private final LicenseInfoProvider myLicenseInfoProvider;

	public LicenseInfoResource(PluginLicenseManager licenseManager) {
		myLicenseInfoProvider = new LicenseInfoProvider(licenseManager);
	}

	@GET
	@AnonymousAllowed
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response getMessage(@QueryParam("timestamp") long timestamp) {
		LicenseInfo li = myLicenseInfoProvider.getLicenseInfo();
		LicenseInfoModel lim = new LicenseInfoModel();
		lim.setStatus(li.getStatusString());
		lim.setDecription(li.getDescription());
		lim.setExpiration(li.getExpiration());
		lim.setMaintenanceExpiration(li.getMaintenanceExpiration());
		lim.setNearlyExpired(li.isNearlyExpired());
		lim.setMaintenanceNearlyExpired(li.isMaintenanceNearlyExpired());
		lim.setTimestamp(timestamp);
		lim.setSign(sign(li, timestamp));
		return Response.ok(lim).build();
	}

	private static String sign(LicenseInfo licenseInfo, long timestamp) {
		try {
			byte[] licBytes = licenseInfo.getBytes();
			// The buffer is sized for the licence bytes, four fixed ints (16 bytes) and the
			// timestamp (8 bytes). The order of these puts decides the digest, so changing it
			// changes every signature.
			ByteBuffer bb = ByteBuffer.allocate(licBytes.length + 16 + 8).put(licBytes)
				.putInt(155104068).putInt(353744163).putInt(106833323).putInt(562047260)
				.putLong(timestamp);
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			// The 32 digest bytes encode to 44 Base64 characters.
			byte[] sign64 = Base64.encodeBase64(sha.digest(bb.array()));
			String signStr = new String(sign64, Charset.forName("UTF-8"));
			return signStr;
		} catch (UnsupportedCharsetException ex) {
			log.error("Cannot package license info: No UTF-8");
			// On either failure the signature is empty, but the rest of the response is still
			// sent.
			return "";
		} catch (NoSuchAlgorithmException e) {
			log.error("Cannot package license info");
			return "";
		}
	}
}
