/*
 * Manages a vendor license for a Jira app. It reads certificate text from an application property,
 * verifies the text against the vendor certificate, turns the certificate metadata into
 * LicenseData, and checks that data against the build date, a revocation list, the server id and
 * Jira's own licenses. Per-product state lives in a non-expiring cache under the single key "*";
 * loadState builds it lazily, and every read goes through withState, which locks that LicenseState
 * object. installLicense and uninstallLicense write the property and then invalidate the cache, so
 * the next read reloads. With no license installed, the effective license is the default from
 * createDefaultLicense, and validLicense re-runs validation at most about once per 30 seconds.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseException;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.jira.structure.api.extension.license.StructureLicenseHosting;
import com.almworks.jira.structure.api.extension.license.StructureLicenseType;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.license.plm04.Metadata;
import com.almworks.structure.commons.license.plm04.MetadataMapFactory;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.MethodCall;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.*;

/**
 * Subclasses supply only the plugin key. The product id and the two property keys come through the
 * constructor, so one subclass instance serves one product.
 */
public abstract class AbstractVendorLicenseManager extends AbstractLicenseManager {
    private static final Logger logger = LoggerFactory.getLogger(StructureLicenseManager.class);
    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";
    /**
     * These patterns accept any run of dashes before BEGIN and after END, so pasted text with a
     * clipped marker is still trimmed; normalizeLicenseText always rebuilds the exact five-dash
     * markers.
     */
    private static final Pattern BEGIN_CERTIFICATE_P = Pattern.compile("-*BEGIN CERTIFICATE-----");
    private static final Pattern END_CERTIFICATE_P = Pattern.compile("-----END CERTIFICATE-*");
    /**
     * withOffsetParsed keeps the offset written in the header (for example -0700) instead of
     * converting to the default zone; the instant is the same either way.
     */
    private static final DateTimeFormatter BUILD_DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withOffsetParsed();
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final long VALIDATION_PERIOD_MILLIS = 30000L;
    /**
     * Nanosecond form of the same period: 30000 ms * 1000000 = 30000000000 ns.
     */
    static final long VALIDATION_PERIOD_NANO = VALIDATION_PERIOD_MILLIS * 1000000L;
    /**
     * Captured once at class load; getStartPoint never returns a start time later than this.
     */
    private static final long LOAD_TIME = System.currentTimeMillis();

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;

    private final ApplicationProperties myApplicationProperties;
    private final JiraLicenseManager myJiraLicenseManager;
    private final CertificateManager myCertificateManager;
    private final AppSupportStoreReader myAppSupportStoreReader;
    private final PluginAccessor myPluginAccessor;
    private final TimeEnv myTimeEnv = new TimeEnv();
    /**
     * Built by createDefaultLicense on first use. Invalidating myStateCache does not touch this
     * reference.
     */
    private final StrongLazyReference<LicenseData> myDefaultLicense = StrongLazyReference.create(this::createDefaultLicense);
    /**
     * Holds one entry under the key "*", loaded by loadState.
     */
    private final Cache<String, LicenseState> myStateCache;
    private final long myLongProductId;
    private final String myLicenseKey;
    private final String myStartTimeKey;
    private final long myReleaseDate;
    /**
     * Resolved lazily by getIsLicenseSetCall; two threads may both resolve it, and both get an
     * equivalent call.
     */
    private volatile MethodCall<Boolean> myIsLicenseSet;

    public AbstractVendorLicenseManager(ApplicationProperties applicationProperties,
                                        JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager,
                                        AppSupportStoreReader appSupportStoreReader,
                                        PluginAccessor pluginAccessor,
                                        SyncToolsFactory syncToolsFactory, long longProductId, @NotNull String licenseKey,
                                        @NotNull String startTimeKey)
    {
        myApplicationProperties = applicationProperties;
        myJiraLicenseManager = jiraLicenseManager;
        myCertificateManager = certificateManager;
        myAppSupportStoreReader = appSupportStoreReader;
        myPluginAccessor = pluginAccessor;
        myLongProductId = longProductId;
        myLicenseKey = licenseKey;
        myStartTimeKey = startTimeKey;
        // Runs inside the constructor after myPluginAccessor is set. getPluginKey is therefore
        // called before any subclass constructor body runs and must not depend on subclass
        // instance fields.
        myReleaseDate = getReleaseDateFromManifest();
        // The cache name includes the product id, so managers for different products keep separate
        // state.
        myStateCache = syncToolsFactory.getNonExpiringCache("license." + longProductId, this::loadState);
    }

    protected abstract String getPluginKey();

    /**
     * Get the date embedded in the plugin manifest as <code>Atlassian-Build-Date</code>.
     *
     * @return millis since epoch 1970.01.01 UTC
     */
    protected long getReleaseDateFromManifest() {
        try {
            Plugin plugin = myPluginAccessor.getPlugin(getPluginKey());
            if (plugin != null) {
                Bundle pluginBundle = getPluginBundle(plugin);
                if (pluginBundle != null) {
                    // The header value looks like 2016-08-04T09:31:47-0700 and is parsed by
                    // fromPluginString.
                    final Object value = pluginBundle.getHeaders().get("Atlassian-Build-Date");
                    if (value != null) {
                        final DateTime buildDate = fromPluginString(value.toString());
                        if (buildDate != null) {
                            return buildDate.toDate().getTime();
                        }
                    }
                }
            }
        } catch (Exception | LinkageError e) {
            logger.warn("Error getting build date", e);
        }
        //if not set any date in the plugin, assume the least possible release date - now
        return DateTime.now().toDate().getTime();
    }

    /**
     *
     * @param date string like `2016-08-04T09:31:47-0700`
     * @return DateTime
     */
    static @Nullable DateTime fromPluginString(String date) {
        // A malformed date returns null instead of throwing, which makes
        // getReleaseDateFromManifest fall back to now.
        try {
            return BUILD_DATE_FORMAT.parseDateTime(date);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static @Nullable Bundle getPluginBundle(Plugin plugin) {
        // Only OSGi plugins expose a Bundle; for any other plugin type the manifest header cannot
        // be read and the release date falls back.
        if (plugin instanceof OsgiPlugin) {
            return ((OsgiPlugin) plugin).getBundle();
        }
        return null;
    }

    @Override
    public boolean isLicensed() {
        // True only when validLicense finds the effective license (installed or default) passes
        // validation.
        return validLicense() != LicenseData.DISABLED;
    }

    @Override
    public boolean hasAnyLicense() {
        // No validation here: an expired installed license, a sponsored default or a developer
        // default all count as a license.
        return getEffectiveLicense().getLicenseType() != StructureLicenseType.DISABLED;
    }

    /**
     * @return the effective license. Does not provide any validation!!
     */
    @Override
    public @NotNull LicenseData getEffectiveLicense() {
        return withState(s -> s.effectiveLicense);
    }

    @Override
    public long getReleaseDate() {
        return myReleaseDate;
    }

    @Override
    public @NotNull StructureLicenseError getInstalledLicenseError() {
        return withState(s -> s.installedLicenseError);
    }

    private @NotNull LicenseState loadState(String key) {
        // Only the key "*" is ever requested, by getState.
        assert "*".equals(key) : key;
        LicenseState state = new LicenseState();
        // An empty property means no license is installed; installedLicense then stays null.
        String license = StructureUtil.getLongProperty(myApplicationProperties, myLicenseKey);
        if (license.length() > 0) {
            try {
                state.installedLicense = decodeLicense(license);
                // If decoding succeeds but validation fails, installedLicense stays set and
                // remains the effective license while the error is recorded. isLicenseInstalled is
                // then true and isLicensed is false.
                validateLicense(state.installedLicense);
            } catch (LicenseException e) {
                logger.warn("structure license is invalid: " + e);
                state.installedLicenseError = e.getError();
            }
        }
        // The default is used only when nothing decoded; an installed but invalid license never
        // falls back to the default.
        state.effectiveLicense = state.installedLicense != null ? state.installedLicense : myDefaultLicense.get();
        return state;
    }

    @Override
    public void installLicense(String license, boolean skipValidation) throws LicenseException {
        // Normalized before decoding so the stored text always carries canonical markers.
        license = normalizeLicenseText(license);
        LicenseData licenseData = decodeLicense(license);
        if (!skipValidation)
            validateLicense(licenseData);
        StructureUtil.setLongProperty(myApplicationProperties, myLicenseKey, license);
        // The property is written before invalidation, so the reload performed by loadState sees
        // the new text.
        myStateCache.invalidateAll();
    }

    @Override
    public boolean isLicenseInstalled() {
        return withState(s -> s.installedLicense != null);
    }

    @Override
    public void uninstallLicense() {
        // An empty value is what loadState reads as no license installed.
        StructureUtil.setLongProperty(myApplicationProperties, myLicenseKey, "");
        myStateCache.invalidateAll();
    }

    private String normalizeLicenseText(String license) {
        // Null or empty text is returned unchanged, and decodeLicense then throws NO_LICENSE.
        if (license == null || license.length() == 0)
            return license;
        license = license.trim();
        Matcher bm = BEGIN_CERTIFICATE_P.matcher(license);
        if (bm.find())
            license = license.substring(bm.end());
        else
            license = '\n' + license;
        Matcher em = END_CERTIFICATE_P.matcher(license);
        if (em.find())
            license = license.substring(0, em.start());
        else
            license += '\n';
        // Only space characters are removed; newlines inside the body are kept.
        license = license.replace(" ", "");
        return BEGIN_CERTIFICATE + license + END_CERTIFICATE;
    }

    private LicenseData validLicense() {
        return withState(state -> {
            LicenseData license = state.effectiveLicense;
            // DISABLED is returned without validation or timestamps, so its state never changes
            // here.
            if (license == LicenseDataImpl.DISABLED)
                return license;
            long nowNano = myTimeEnv.getNanoTime();
            long nowMillis = myTimeEnv.getMilliTime();
            // Either clock passing the 30 s period triggers revalidation. The nanosecond test uses
            // subtraction so it stays correct across wraparound. For example, with the last check
            // at nano T and now at T + 31000000000, the difference is 1000000000 > 0, so
            // validation runs again.
            if (state.lastValidationTimeNano == null || nowNano - (state.lastValidationTimeNano + VALIDATION_PERIOD_NANO) > 0 || nowMillis > state.lastValidationTimeMillis + VALIDATION_PERIOD_MILLIS) {
                state.lastValidationTimeNano = nowNano;
                state.lastValidationTimeMillis = nowMillis;
                try {
                    validateLicense(license);
                    state.effectiveLicenseValid = true;
                    // A successful check clears any earlier error, so getInstalledLicenseError
                    // reports NO_ERROR again.
                    state.installedLicenseError = StructureLicenseError.NO_ERROR;
                } catch (LicenseException e) {
                    state.effectiveLicenseValid = false;
                    // Logs only when the error changes, which keeps a persistently invalid license
                    // from logging every 30 seconds.
                    if (state.installedLicenseError != e.getError()) {
                        logger.warn("structure license is invalid: " + e);
                        state.installedLicenseError = e.getError();
                    }
                }
            }
            // Between checks the stored verdict is reused, so an invalid license reads as DISABLED
            // without rerunning validateLicense.
            return state.effectiveLicenseValid ? license : LicenseDataImpl.DISABLED;
        });
    }

    private LicenseData decodeLicense(String license) throws LicenseException {
        if (license == null || license.length() == 0)
            throw new LicenseException(StructureLicenseError.NO_LICENSE);
        X509Certificate vendorCert;
        try {
            // A failure loading the vendor certificate is reported as VENDOR_CERTIFICATE_ERROR,
            // separately from errors in parsing the license itself.
            vendorCert = myCertificateManager.getVendorCertificate();
        } catch (CertificateException e) {
            logger.error("cannot initialize structure licensing (VCE)");
            throw new LicenseException(StructureLicenseError.VENDOR_CERTIFICATE_ERROR, e);
        }
        try {
            X509Certificate cert = CertificateManager.getCertificateFromString(license);
            if (!CertificateManager.isCertificateSigned(cert, vendorCert))
                throw new LicenseException(NOT_SIGNED);
            Map<String, String> metadata = MetadataMapFactory.parseCertificate(cert);
            if (metadata == null || metadata.isEmpty())
                throw new LicenseException(NO_METADATA);
            // The CertLicense constructor can itself throw LicenseException for a bad product id,
            // a zero serial or malformed dates and numbers.
            return new CertLicense(cert, metadata);
        } catch (CertificateException e) {
            throw new LicenseException(StructureLicenseError.LICENSE_CERTIFICATE_ERROR, e);
        }
    }

    private LicenseData createDefaultLicense() {
        Iterable<LicenseDetails> licenses = myJiraLicenseManager.getLicenses();
        if (licenses != null) {
            LicenseDetails lastLicense = null;
            boolean anyNonFreeLicense = false;
            // The loop stops at the first non-free Jira license. The sponsored default is chosen
            // only if at least one license exists and all of them are free. For example,
            // [community, non-profit] gives a SponsoredLicense named after the non-profit
            // license's organisation, while [community, commercial] does not.
            for (LicenseDetails license : licenses) {
                lastLicense = license;
                if (!isFreeJiraLicense(license)) {
                    anyNonFreeLicense = true;
                    break;
                }
            }
            if (lastLicense != null && !anyNonFreeLicense)
                return new SponsoredLicense(lastLicense, myJiraLicenseManager.getServerId());
        }
        // In dev mode the default lasts one day from the stored start point, and at least one hour
        // (DAY / 24) from now.
        if (CommonUtil.DEV_MODE)
            return new MinuteLicense(DAY, DAY / 24);
        return LicenseDataImpl.DISABLED;
    }

    private boolean isFreeJiraLicense(LicenseDetails license) {
        if (license == null)
            return false;
        // A license is free if any one of these five flags is set; a null license counts as not
        // free.
        boolean free = license.isCommunity() || license.isDemonstration() || license.isDeveloper() ||
          license.isNonProfit() || license.isOpenSource();
        if (!free)
            return false;
        // Only for version signatures below 7_00_00 is isLicenseSet consulted, through reflection.
        // A null result keeps the license counted as free, and only an explicit false rejects it.
        if (CommonUtil.getJiraVersionSignature() < 7_00_00) {
            MethodCall<Boolean> isLicenseSet = getIsLicenseSetCall();
            Boolean r= isLicenseSet.invoke(license);
            if (r != null && !r)
                return false;
        }
        return true;
    }

    private MethodCall<Boolean> getIsLicenseSetCall() {
        MethodCall<Boolean> isLicenseSet = myIsLicenseSet;
        if (isLicenseSet == null) {
            myIsLicenseSet = isLicenseSet = MethodCall.on(LicenseDetails.class).name("isLicenseSet").resultType(Boolean.class).resolve();
        }
        return isLicenseSet;
    }

    /**
     * The checks run in a fixed order, and the first failure decides the error. For example, an
     * expired license locked to another server reports EXPIRED, not UNSUPPORTED_SERVER.
     */
    private void validateLicense(final LicenseData license) throws LicenseException {
        if (license == null)
            throw new LicenseException(NO_LICENSE);
        if (LicenseUtil.isExpired(license))
            throw new LicenseException(EXPIRED);
        // getReleaseDateFromManifest falls back to the current time, so this triggers only if the
        // stored date is not positive.
        if (myReleaseDate <= 0)
            throw new LicenseException(NO_RELEASE_DATE);
        if (LicenseUtil.isMaintenanceExpired(license, myReleaseDate))
            throw new LicenseException(UNSUPPORTED_VERSION);
        long serialNumber = license.getSerialNumber();
        // A serial of 0 skips the revocation list. The comparison uses the long value of the
        // certificate serial.
        if (serialNumber != 0 && 0 != REVOKED.length) {
            for (long revokedNumber : REVOKED) {
                if (serialNumber == revokedNumber)
                    throw new LicenseException(REVOKED_LICENSE);
            }
        }
        if (license.isServerLocked()) {
            Collection<String> servers = license.getLicensedServers();
            // A server-locked license passes only if Jira's current server id is among its
            // licensed servers; a null list fails.
            if (servers == null || !servers.contains(myJiraLicenseManager.getServerId()))
                throw new LicenseException(UNSUPPORTED_SERVER);
        }
        if (!license.isUnlimitedNumberOfUsers()) {
            // For a user-limited license, every Jira license must itself be limited and must not
            // allow more users. For example, an app tier of 100 fails against a Jira limit of 250
            // and passes against 50. An unlimited Jira evaluation license reports
            // JIRA_EVAL_LICENSE_MISMATCH.
            for (LicenseDetails jiraLicense : myJiraLicenseManager.getLicenses()) {
                if (jiraLicense.isUnlimitedNumberOfUsers())
                    throw new LicenseException(
                      jiraLicense.isEvaluation() ? JIRA_EVAL_LICENSE_MISMATCH : JIRA_LICENSE_MISMATCH_USERS);
                int n = license.getMaximumNumberOfUsers();
                int j = jiraLicense.getJiraLicense().getMaximumNumberOfUsers();
                if (j > n)
                    throw new LicenseException(JIRA_LICENSE_MISMATCH_USERS);
            }
        }
        if (CommonUtil.isDataCenter() && !license.isDataCenterCompatible()) {
            throw new LicenseException(NO_DATACENTER_SUPPORT);
        }
        // Checks specific to the license type run last, after all shared checks pass.
        license.extraChecks();
    }

    private long toDate(String dateString) throws LicenseException {
        // A missing date yields 0. Otherwise the text is parsed as yyyy-MM-dd at midnight in the
        // formatter's time zone, and any parse failure becomes INVALID_DATE.
        if (dateString == null || dateString.length() == 0)
            return 0;
        try {
            Date date = DATE_FORMAT.parse(dateString);
            return date == null ? 0 : date.getTime();
        } catch (Exception e) {
            throw new LicenseException(INVALID_DATE);
        }
    }

    private int toInt(String value) throws LicenseException {
        // A missing value yields 0, which the CertLicense constructor rejects for the product id
        // as BAD_PRODUCT_ID.
        if (value == null || value.length() == 0)
            return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new LicenseException(INVALID_NUMBER);
        }
    }

    private long getStartPoint() {
        boolean hasProperty = false;
        long time = myTimeEnv.getMilliTime();
        try {
            // A missing or unparsable property leaves time at now and hasProperty false.
            time = Long.parseLong(myApplicationProperties.getString(myStartTimeKey));
            hasProperty = true;
        } catch (Exception e) {
            // ignore
        }
        // Capping at LOAD_TIME means a freshly written start point is the class-load time, not the
        // later moment of the call. For example, with the property holding "abc", time becomes
        // LOAD_TIME and overwrites it.
        time = Math.min(time, LOAD_TIME);
        if (!hasProperty)
            myApplicationProperties.setString(myStartTimeKey, Long.toString(time));
        return time;
    }

    /**
     * A license decoded from a signed certificate. All fields come from the certificate and its
     * metadata map inside the constructor.
     */
    private class CertLicense extends LicenseDataImpl {
        private final X509Certificate myCertificate;
        private final Map<String, String> myMetadata;
        private final String myLicensee;
        private final long myExpirationDate;
        private final long myMaintenanceExpiration;
        private final Set<String> myLicensedServers;
        private final int myMaxUsers;
        private final int myProductId;
        private final long mySerialNumber;
        private final String mySerial;
        private final StructureLicenseType myLicenseType;
        private final StructureLicenseHosting myHostingType;

        public CertLicense(X509Certificate certificate, Map<String, String> metadata) throws LicenseException {
            super(new LicenseTimeEnv(), myJiraLicenseManager);
            myCertificate = certificate;
            myMetadata = metadata;
            myLicensee = getCertificateSubjectCN(certificate);
            Date date = certificate.getNotAfter();
            myExpirationDate = date == null ? 0 : date.getTime();
            // The maintenance end date comes from the "vndMaintainedUntil" metadata entry in
            // yyyy-MM-dd form; when it is missing the value is 0.
            myMaintenanceExpiration = toDate(metadata.get("vndMaintainedUntil"));
            myMaxUsers = toInt(metadata.get(Metadata.APP_LICENSED_USERS.key));
            String serverId = metadata.get(Metadata.APP_SERVER_ID.key);
            // No server id in the metadata means the license is not server-locked.
            myLicensedServers = serverId == null ? null : Collections.singleton(serverId);
            myProductId = toInt(metadata.get(Metadata.VENDOR_PRODUCT_ID.key));
            if (myProductId <= 0)
                throw new LicenseException(BAD_PRODUCT_ID);
            BigInteger serialNumber = certificate.getSerialNumber();
            // A missing or zero serial is rejected with BAD_CUSTOMER_ID.
            if (serialNumber == null || serialNumber.compareTo(BigInteger.ZERO) == 0)
                throw new LicenseException(BAD_CUSTOMER_ID); // serial
            // longValue keeps only the low 64 bits, and the revocation check uses this value.
            // mySerial is formatted from the full BigInteger.
            mySerialNumber = serialNumber.longValue();
            mySerial = formatSerial(serialNumber);
            String licenseType = metadata.get(Metadata.APP_LICENSE_TYPE.key);
            // Any type other than "evaluation", compared case-insensitively and including a
            // missing entry, is treated as COMMERCIAL.
            myLicenseType = "evaluation".equalsIgnoreCase(licenseType) ? StructureLicenseType.EVALUATION :
                    StructureLicenseType.COMMERCIAL;

            String dc = metadata.get(Metadata.DATA_CENTER.key);
            // A missing entry gives LEGACY, "true" (any case) gives DATA_CENTER, and any other
            // text gives SERVER, following Boolean.parseBoolean.
            myHostingType = dc == null ? StructureLicenseHosting.LEGACY :
                            Boolean.parseBoolean(dc) ? StructureLicenseHosting.DATA_CENTER : StructureLicenseHosting.SERVER;
        }

        /**
         * Extracts the first CN value from the subject DN, returning "?" when it is absent or
         * empty. A quoted value honours backslash escapes and ends at the closing quote: CN="A\"B,
         * C",O=X yields A"B, C. An unquoted value ends at the next comma: CN=Foo,O=Bar yields Foo.
         * A trailing lone backslash appends " (??)".
         */
        private String getCertificateSubjectCN(X509Certificate cert) {
            String dn = CertificateManager.getCertificateSubjectDN(cert);
            int dlen = dn.length();
            int k = dn.indexOf("CN=");
            if (k < 0)
                return "?";
            k += 3;
            if (k >= dlen)
                return "?";
            if (dn.charAt(k) == '"') {
                StringBuilder b = new StringBuilder();
                boolean esc = false;
                for (k++; k < dlen; k++) {
                    char c = dn.charAt(k);
                    if (esc) {
                        b.append(c);
                        esc = false;
                    } else if (c == '\\')
                        esc = true;
                    else if (c == '\"')
                        break;
                    else
                        b.append(c);
                }
                if (esc)
                    b.append(" (??)");
                return b.toString();
            } else {
                int p = dn.indexOf(',', k);
                if (p < 0)
                    return dn.substring(k);
                else
                    return dn.substring(k, p);
            }
        }

        @Override
        public StructureLicenseType getLicenseType() {
            return myLicenseType;
        }

        @Override
        public void extraChecks() throws LicenseException {
            // The metadata product id must equal this manager's product id. The serial is then
            // checked against the support store in its dashed form.
            if (myProductId != myLongProductId)
                throw new LicenseException(INVALID_PRODUCT);
            if (myAppSupportStoreReader.isLicenseBlocked(mySerial))
                throw new LicenseException(REVOKED_LICENSE);
        }

        @SuppressWarnings("unused")
        public int getProductId() {
            return myProductId;
        }

        @SuppressWarnings("unused")
        public X509Certificate getCertificate() {
            return myCertificate;
        }

        @SuppressWarnings("unused")
        public Map<String, String> getMetadata() {
            return myMetadata;
        }

        @Override
        public String getLicensee() {
            return StructureUtil.nn(myLicensee);
        }

        @Override
        public long getExpirationTimestamp() {
            return myExpirationDate;
        }

        @Override
        public long getMaintenanceExpirationDate() {
            return myMaintenanceExpiration;
        }

        @Override
        public Collection<String> getLicensedServers() {
            return myLicensedServers;
        }

        @Override
        public boolean isServerLocked() {
            // Server-locked exactly when the metadata held a server id.
            return myLicensedServers != null;
        }

        @Override
        public int getMaximumNumberOfUsers() {
            return myMaxUsers;
        }

        @Override
        public @Nullable String getSerial() {
            return mySerial;
        }

        @Override
        public long getSerialNumber() {
            return mySerialNumber;
        }

        @Override
        public @NotNull StructureLicenseHosting getLicenseHosting() {
            return myHostingType;
        }
    }

    /**
     * The default license when every Jira license is free. It is locked to the server id captured
     * at creation, so validateLicense's server check passes only on that server.
     */
    private class SponsoredLicense extends LicenseDataImpl {
        private final String myLicensee;
        private final String myServerId;

        public SponsoredLicense(LicenseDetails license, String serverId) {
            super(new LicenseTimeEnv(), myJiraLicenseManager);
            myServerId = serverId;
            myLicensee = StructureUtil.nn(license.getOrganisation());
        }

        @Override
        public StructureLicenseType getLicenseType() {
            return StructureLicenseType.FREE;
        }

        @Override
        public String getLicensee() {
            return myLicensee;
        }

        @Override
        public Collection<String> getLicensedServers() {
            return Collections.singleton(myServerId);
        }

        @Override
        public boolean isServerLocked() {
            return true;
        }

        @Override
        public final void extraChecks() throws LicenseException {
            // Rechecked at each validation: adding any non-free Jira license makes this fail with
            // FREE_LICENSE_EXPECTED.
            for (LicenseDetails license : myJiraLicenseManager.getLicenses()) {
                if (!isFreeJiraLicense(license))
                    throw new LicenseException(FREE_LICENSE_EXPECTED);
            }
        }
    }

    private class MinuteLicense extends LicenseDataImpl {
        private final long myExpiration;
        private final long myNanoExpiration;

        /**
         * Dev-mode license whose end is max(start point + bigSpan, now + smallSpan). For example,
         * with a start point ten days old and a span of DAY, the first term is in the past, so the
         * license lasts smallSpan from now.
         */
        public MinuteLicense(long bigSpan, long smallSpan) {
            super(new LicenseTimeEnv(), myJiraLicenseManager);
            long now = myTimeEnv.getMilliTime();
            myExpiration = Math.max(getStartPoint() + bigSpan, now + smallSpan);
            // The same end is mirrored on the monotonic clock, and extraChecks uses it, so
            // changing the wall clock does not extend the license.
            myNanoExpiration = myTimeEnv.getNanoTime() + (myExpiration - now) * 1000000L;
        }

        @Override
        public StructureLicenseType getLicenseType() {
            return StructureLicenseType.DEVENV;
        }

        @Override
        public String getLicensee() {
            return "Plugin Developer";
        }

        @Override
        public long getExpirationTimestamp() {
            return myExpiration;
        }

        @Override
        public void extraChecks() throws LicenseException {
            if (myTimeEnv.getNanoTime() - myNanoExpiration > 0)
                throw new LicenseException(EXPIRED);
        }
    }

    /**
     * Every time reading in this class goes through this object.
     */
    static class TimeEnv {
        long getNanoTime() { return System.nanoTime(); }
        long getMilliTime() { return System.currentTimeMillis(); }
    }

    /**
     * Inserts a dash every three digits counting from the right: 1234567 becomes 1-234-567, 123456
     * becomes 123-456, and 123 is unchanged.
     */
    private static String formatSerial(BigInteger serialNumber) {
        StringBuilder r = new StringBuilder();
        r.append(serialNumber);
        for (int i = r.length() - 3; i > 0; i -= 3)
            r.insert(i, '-');
        return r.toString();
    }

    /**
     * Mutable per-product state. loadState fills it before it is cached, and validLicense changes
     * it only while holding the object's lock in withState.
     */
    static class LicenseState {
        public LicenseData installedLicense;
        public StructureLicenseError installedLicenseError = NO_ERROR;
        public LicenseData effectiveLicense = LicenseData.DISABLED;
        public boolean effectiveLicenseValid;
        /**
         * Null until validLicense first runs on this state; validation during loadState does not
         * set it, so the first validLicense call always validates.
         */
        public Long lastValidationTimeNano = null;
        public long lastValidationTimeMillis = 0;

    }

    /**
     * @return license state for the current product
     */
    LicenseState getState() {
        // On a load failure a fresh state is returned, with DISABLED as the effective license.
        // This method does not store it.
        try {
            return myStateCache.get("*");
        } catch (Cache.LoadException e) {
            logger.warn("Error loading license state for product " + myLongProductId, e);
            return new LicenseState();
        }
    }

    /**
     * Locking the cached state object serializes validLicense's check-and-update. After
     * invalidation a new state object, and so a new lock, is used.
     */
    private <T> T withState(Function<LicenseState, T> code) {
        LicenseState state = getState();
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (state) {
            return code.apply(state);
        }
    }

    /**
     * Clears the internal caches.
     */
    void clearCaches() {
        myStateCache.invalidateAll();
    }

    /**
     * Certificate serial numbers that validateLicense rejects with REVOKED_LICENSE.
     */
    static private long[] REVOKED = new long[] {
      1316206776626L, 1326283559655L, 1317570597187L, 1328617270721L, 1328884967047L, 1329389223753L, 1323696402926L, 1328782887832L,
      1323950756860L, 1336982344793L, 1333134199849L, 1338936239861L, 1340659895168L, 1341437863787L, 1340907107462L, 1335344019588L,
      1349700182186L, 1354202970182L, 1357946950017L, 1351786566934L, 1358152714557L, 1352721468350L, 1371566089781L, 1352129859964L,
      1373306526765L, 1383638690894L, 1386342565122L, 1392982798763L, 1393420596591L, 1366960052305L, 1392816087077L, 1393854597671L,
      1395402834070L, 1393251356852L, 1402671297366L, 1402400746824L, 1369841619395L, 1389102897745L, 1431634481371L, 1423576939485L,
      1434404181671L, 1431425162356L, 1443727352068L, 1417096429860L, 1460737774131L, 1445440306004L, 1461587082323L, 1476217331129L,
      1476461590832L, 1450110632452L, 1465321374762L, 1435243530120L, 1441894498745L, 1493645790832L, 1545312233057L,
    };
}
