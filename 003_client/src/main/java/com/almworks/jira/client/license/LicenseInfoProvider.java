/*
 * Reads the plugin licence from the UPM licence manager and turns it into a LicenseInfo. Each call
 * queries the manager afresh. It folds the licence's optional error and dates into our Status and
 * JDK dates, and computes the near-expiry flags against the current time, so nothing is cached
 * between calls.
 */
package com.almworks.jira.client.license;

import com.almworks.jira.client.license.LicenseInfo.Status;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInfoProvider {
	/**
	 * Width of the warning window before an expiry date.
	 */
	private static final int NEARLY_EXPIRED_DAYS = 7;
	private final static Logger log = LoggerFactory.getLogger(LicenseInfoProvider.class);
	private final PluginLicenseManager myLicenseManager;

	public LicenseInfoProvider(PluginLicenseManager licenseManager) {
		myLicenseManager = licenseManager;
	}


	/**
	 * Builds a full LicenseInfo just to compare the status; the result is true only when the
	 * licence reports no error.
	 */
	public boolean isLicenseValid() {
		return getLicenseInfo().getStatus() == LicenseInfo.Status.VALID;
	}

	@Nonnull
	public LicenseInfo getLicenseInfo() {
		final Option<PluginLicense> maybeLicense = myLicenseManager.getLicense();
		// A null Option and an empty Option both mean there is no licence to report.
		if (maybeLicense == null || !maybeLicense.isDefined()) {
			return LicenseInfo.noLicense();
		}
		final PluginLicense license = maybeLicense.get();
		// Each fold takes the absent case first: no error becomes VALID and no date becomes null.
		// All six builder values are supplied, so create does not fall back.
		return new LicenseInfo.LicenseInfoBuilder().setDescription(license.getDescription())
				.setStatus(license.getError().fold(Suppliers.ofInstance(Status.VALID), ATLASSIAN_LICENSE_ERROR_TO_OURS))
				.setExpiration(license.getExpiryDate().fold(NULL_DATE, JODA_DATETIME_TO_JDK_DATE))
				.setMaintenanceExpiration(license.getMaintenanceExpiryDate().fold(NULL_DATE, JODA_DATETIME_TO_JDK_DATE))
				.setNearlyExpired(isNearlyExpired(license)).setMaintenanceNearlyExpired(isNearlyMaintenanceExpired(license)).create();
	}

	private boolean isNearlyMaintenanceExpired(PluginLicense license) {
		// Option yields zero or one value, so the loop runs at most once, and an absent date gives
		// false.
		for (DateTime maintenanceExpiryDate : license.getMaintenanceExpiryDate()) {
			Interval i = new Interval(maintenanceExpiryDate.minusDays(NEARLY_EXPIRED_DAYS), maintenanceExpiryDate);
			return i.contains(new DateTime());
		}
		return false;
	}

	private boolean isNearlyExpired(PluginLicense license) {
		for (DateTime expiryDate : license.getExpiryDate()) {
			// Joda intervals include the start and exclude the end. For an expiry at noon on the
			// 10th, the flag is true from noon on the 3rd until just before noon on the 10th, and
			// false once the date has passed.
			Interval i = new Interval(expiryDate.minusDays(NEARLY_EXPIRED_DAYS), expiryDate);
			return i.contains(new DateTime());
		}
		return false;
	}

	private static Function<LicenseError, Status> ATLASSIAN_LICENSE_ERROR_TO_OURS = new Function<LicenseError, Status>() {
		@Override
		public Status apply(@Nullable LicenseError error) {
			// Reached only if the licence reports a null error, which is mapped to UNKNOWN_ERROR.
			if (error == null) {
				log.warn("null license error");
				return Status.UNKNOWN_ERROR;
			}
			switch (error) {
			case EXPIRED:
				return Status.EXPIRED;
			case TYPE_MISMATCH:
				return Status.TYPE_MISMATCH;
			case USER_MISMATCH:
				return Status.USER_MISMATCH;
			case VERSION_MISMATCH:
				return Status.VERSION_MISMATCH;
			// Any error not listed above is also mapped to UNKNOWN_ERROR.
			default:
				log.warn("Unknown license error");
				return Status.UNKNOWN_ERROR;
			}
		}
	};

	/**
	 * Supplier for the absent-date branch of the folds.
	 */
	private static final Supplier<Date> NULL_DATE = Suppliers.ofInstance(null);

	private static final Function<DateTime, Date> JODA_DATETIME_TO_JDK_DATE = new Function<DateTime, Date>() {
		@Override
		public Date apply(@Nullable DateTime from) {
			return from == null ? null : from.toDate();
		}
	};
}
