/*
 * Immutable snapshot of a plugin licence's state: a status, a description, two optional expiry
 * dates and two near-expiry flags. Instances come from three factories for the no-data cases or
 * from the nested builder, which requires every value to be supplied before it builds. getBytes
 * turns a snapshot into a fixed byte layout that callers hash, so the field order there must not
 * change or every signature changes with it.
 */
package com.almworks.jira.client.license;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInfo {
	private final static Logger log = LoggerFactory.getLogger(LicenseInfo.class);

	@Nonnull
	private final Status myStatus;
	@Nonnull
	private final String myDescription;
	@Nullable
	private final Date myExpiration;
	@Nullable
	private final Date myMaintenanceExpiration;

	private final boolean myNearlyExpired;

	private final boolean myMaintenanceNearlyExpired;

	/**
	 * Private, so instances come only from the factories below or from LicenseInfoBuilder.create.
	 */
	private LicenseInfo(Status status, @Nonnull String description, Date expiration, Date maintenanceExpiration, boolean nearlyExpired, boolean maintenanceNearlyExpired)
	{
		myStatus = status;
		myDescription = description;
		myExpiration = expiration;
		myMaintenanceExpiration = maintenanceExpiration;
		myNearlyExpired = nearlyExpired;
		myMaintenanceNearlyExpired = maintenanceNearlyExpired;
	}

	public static LicenseInfo noLicenseStorage() {
		// The no-data cases share one shape: null dates and both flags false.
		return new LicenseInfo(Status.NO_LICENSE_STORAGE, "", null, null, false, false);
	}

	public static LicenseInfo noLicense() {
		return new LicenseInfo(Status.NO_LICENSE, "", null, null, false, false);
	}

	/**
	 * The description must not be null, because getBytes encodes it unconditionally.
	 */
	public static LicenseInfo genericError(String description) {
		return new LicenseInfo(Status.UNKNOWN_ERROR, description, null, null, false, false);
	}

	@Nonnull
	public Status getStatus() {
		return myStatus;
	}

	@Nonnull
	public String getStatusString() {
		// The enum constant name, which is also what getBytes encodes and what the REST model
		// carries as text.
		return myStatus.toString();
	}

	@Nonnull
	public String getDescription() {
		return myDescription;
	}

	/** @return SEN expiration date. If there are no SEN (e.g. it's community edition) null. */
	@Nullable
	public Date getExpiration() {
		return myExpiration;
	}

	/** @return Expiration date of maintenance. If there are no maintenance (e.g. it's community edition)  - null. */
	@Nullable
	public Date getMaintenanceExpiration() {
		return myMaintenanceExpiration;
	}

	/** @return true if the license will expire soon */
	public boolean isNearlyExpired() {
		return myNearlyExpired;
	}

	public boolean isMaintenanceNearlyExpired() {
		return myMaintenanceNearlyExpired;
	}

	/** Serialized form used to compute the signature. */
	@SuppressWarnings({"BooleanExpressionComplexity"})
	@Nonnull
	public byte[] getBytes() {
		// Layout: length-prefixed UTF-8 status name, length-prefixed UTF-8 description, expiration
		// millis, maintenance expiration millis, then one flag byte; ints and longs are
		// big-endian, the ByteBuffer default.
		Charset charset = Charset.forName("UTF-8");
		byte[] statusBytes = myStatus.toString().getBytes(charset);
		byte[] descriptionBytes = myDescription.getBytes(charset);
		// Example: status VALID (5 bytes) with an empty description gives 4+5+4+0+8+8+1 = 30
		// bytes, which the puts below fill exactly.
		int sz = 4 + statusBytes.length +	// status
			4 + descriptionBytes.length +	// description
			8 +		// expiration
			8 + 		// maintenance expiration
			1;		// nearly expired, maintenance nearly expired
		// A null date is written as 0. The last byte packs nearlyExpired into bit 0 and
		// maintenanceNearlyExpired into bit 1, so both flags true gives 3.
		ByteBuffer bb = ByteBuffer.allocate(sz)
			.putInt(statusBytes.length)
			.put(statusBytes)
			.putInt(descriptionBytes.length)
			.put(descriptionBytes)
			.putLong(myExpiration == null ? 0 : myExpiration.getTime())
			.putLong(myMaintenanceExpiration == null ? 0 : myMaintenanceExpiration.getTime())
			.put((byte)((myNearlyExpired ? 1 : 0) | (myMaintenanceNearlyExpired ? 2 : 0)));
		// allocate makes a backing array of exactly sz bytes, so array() returns the whole
		// encoding and nothing more.
		return bb.array();
	}

	public enum Status {
		NO_LICENSE_STORAGE, // Our license storage isn't installed at all
		NO_LICENSE, // We're installed, but no license is retrieved from licensing service
		VALID,
		EXPIRED,
		TYPE_MISMATCH,
		USER_MISMATCH,
		VERSION_MISMATCH,
		UNKNOWN_ERROR
	}

	/**
	 * Collects the six LicenseInfo values; each must be set before create. The separate ...Set
	 * flags let a null date count as deliberately set.
	 */
	static class LicenseInfoBuilder {
		private Status myStatus;
		private String myStatusDescription;
		private Date myExpiration;
		private boolean myExpirationSet;
		private Date myMaintenanceExpiration;
		private boolean myMaintenanceExpirationSet;
		/**
		 * Boxed so that null means never set, which create checks.
		 */
		private Boolean myNearlyExpired;
		private Boolean myMaintenanceNearlyExpired;

		public LicenseInfoBuilder setStatus(Status status) {
			myStatus = status;
			return this;
		}

		public LicenseInfoBuilder setDescription(String description) {
			// A null description is stored as empty, keeping LicenseInfo's @Nonnull description.
			myStatusDescription = description == null ? "" : description;
			return this;
		}

		public LicenseInfoBuilder setExpiration(Date expiration) {
			myExpiration = expiration;
			myExpirationSet = true;
			return this;
		}

		public LicenseInfoBuilder setMaintenanceExpiration(Date maintenanceExpiration) {
			myMaintenanceExpiration = maintenanceExpiration;
			myMaintenanceExpirationSet = true;
			return this;
		}

		public LicenseInfoBuilder setNearlyExpired(boolean nearlyExpired) {
			myNearlyExpired = nearlyExpired;
			return this;
		}

		public LicenseInfoBuilder setMaintenanceNearlyExpired(boolean maintenanceNearlyExpired) {
			myMaintenanceNearlyExpired = maintenanceNearlyExpired;
			return this;
		}

		@SuppressWarnings({"BooleanExpressionComplexity"})
		public LicenseInfo create() {
			// If anything is missing, the assertion fails when assertions are enabled; otherwise
			// the problem is logged and a NO_LICENSE result is returned instead of throwing.
			if (myStatus == null || myStatusDescription == null ||
				!myExpirationSet || !myMaintenanceExpirationSet ||
					myNearlyExpired == null || myMaintenanceNearlyExpired == null) {
				assert false : myStatus + " " + myStatusDescription + " " + myExpirationSet + " " + myMaintenanceExpirationSet + " " + myNearlyExpired + " " + myMaintenanceNearlyExpired;
				log.error("Cannot create license info", myStatus, myStatusDescription, myExpirationSet, myMaintenanceExpirationSet, myNearlyExpired, myMaintenanceNearlyExpired);
				return noLicense();
			}
			return new LicenseInfo(myStatus, myStatusDescription, myExpiration, myMaintenanceExpiration, myNearlyExpired, myMaintenanceNearlyExpired);
		}
	}
}
