/*
 * Decides which Structure license is in force and whether it currently passes its checks. A
 * license text stored in JIRA application properties is decoded lazily, on first access, into a
 * certificate-backed license signed by the vendor certificate. If there is no installed license, a
 * default is used instead: beta, free when every JIRA license is free, a time-limited developer
 * license, or disabled. All mutable state is guarded by myLock, and every public accessor runs
 * init() under that lock before reading it. validLicense re-runs validateLicense at most once per
 * 30-second window and caches the outcome, and install and uninstall reset that cache and persist
 * the text.
 */
package com.almworks.jira.structure.services.license;

import com.almworks.jira.structure.services.appsupport.AppSupportStore;
import com.almworks.jira.structure.services.license.plm04.Metadata;
import com.almworks.jira.structure.services.license.plm04.MetadataMapFactory;
import com.almworks.jira.structure.util.MethodCall;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorStructureLicenseManager extends AbstractStructureLicenseManager {

  private static final Logger logger = LoggerFactory.getLogger(StructureLicenseManager.class);

  private static final String STRUCTURE_LICENSE = "com.almworks.structure.license";
  private static final String STRUCTURE_START_TIME = STRUCTURE_LICENSE + ".starttime";

  private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
  private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";
  /**
   * Any number of dashes is accepted before BEGIN and after END, so pasted text with a damaged
   * header or footer is still stripped before the canonical markers are re-added.
   */
  private static final Pattern BEGIN_CERTIFICATE_P = Pattern.compile("-*BEGIN CERTIFICATE-----");
  private static final Pattern END_CERTIFICATE_P = Pattern.compile("-----END CERTIFICATE-*");
  /**
   * Used by toDate for metadata dates in year-month-day form.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  private static final int STRUCTURE_PRODUCT_ID = 111;
  /**
   * 30 seconds between revalidations, so the nanosecond form below is 30,000,000,000.
   */
  private static final long VALIDATION_PERIOD_MILLIS = 30 * 1000;
  static final long VALIDATION_PERIOD_NANO = VALIDATION_PERIOD_MILLIS * 1000000L;
  /**
   * Captured once when the class loads; getStartPoint clamps the persisted start time to it.
   */
  private static final long LOAD_TIME = System.currentTimeMillis();
  private static final long DAY = 1000L * 3600 * 24;

  private final ApplicationProperties myApplicationProperties;
  private final JiraLicenseManager myJiraLicenseManager;
  private final CertificateManager myCertificateManager;
  private final AppSupportStore myAppSupportStore;
  /**
   * All clock reads go through this instance, so the wall clock and the monotonic clock are read
   * in one place.
   */
  private final TimeEnv myTimeEnv = new TimeEnv();
  private final Map<String, String> myReleaseProperties;
  private final Set<String> myReleaseFlags;

  private final Object myLock = new Object();
  /**
   * Set on the first init() call and never cleared, so the stored license text is read only once
   * per instance.
   */
  private boolean myInitialized;
  private LicenseData myInstalledLicense;
  private LicenseData myDefaultLicense;
  private LicenseData myEffectiveLicense = LicenseData.DISABLED;
  private StructureLicenseError myInstalledLicenseError = StructureLicenseError.NO_ERROR;
  /**
   * Null means no validation has run since construction, install or uninstall, which forces the
   * next validLicense call to validate.
   */
  private Long myLastValidationTimeNano = null;
  private long myLastValidationTimeMillis = 0;
  /**
   * Cached outcome of the last validation, returned between revalidations.
   */
  private boolean myEffectiveLicenseValid;

  /**
   * Stays -1 when the release properties cannot be parsed; validateLicense then rejects every
   * license with NO_RELEASE_DATE.
   */
  private final long myReleaseDate;

  /**
   * Resolved lazily by getIsLicenseSetCall; volatile so a value written by one thread is visible
   * to others, and if two threads race, both resolve it and the last write stays.
   */
  private volatile MethodCall<Boolean> myIsLicenseSet;

  public VendorStructureLicenseManager(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager, AppSupportStore appSupportStore) {
    myApplicationProperties = applicationProperties;
    myJiraLicenseManager = jiraLicenseManager;
    myCertificateManager = certificateManager;
    myAppSupportStore = appSupportStore;
    myReleaseProperties = readReleaseProperties();
    myReleaseFlags = getReleaseFlags(myReleaseProperties);
    // Any failure here, including a missing DATE_FORMAT or DATE key that leaves a null pattern or
    // text, is logged and leaves the release date at -1.
    long release = -1;
    try {
      SimpleDateFormat df = new SimpleDateFormat(myReleaseProperties.get("DATE_FORMAT"), Locale.US);
      String date = myReleaseProperties.get("DATE");
      release = df.parse(date).getTime();
    } catch (Exception e) {
      logger.error("broken release", e);
    }
    myReleaseDate = release;
  }

  private static Map<String, String> readReleaseProperties() {
    HashMap<String, String> r = new HashMap<String, String>();
    // Only static String fields whose names start with RELEASE_ are kept, keyed without the
    // prefix, so RELEASE_DATE becomes "DATE"; null values and fields that cannot be read are
    // skipped.
    Field[] fields = ReleaseInfo.class.getDeclaredFields(); // includes also non-public
    String prefix = "RELEASE_";
    for (Field field : fields) {
      String name = field.getName();
      if (!Modifier.isStatic(field.getModifiers()))
        continue;
      if (field.getType() != String.class)
        continue;
      if (!name.startsWith(prefix))
        continue;
      // Needed because getDeclaredFields also returns non-public fields, which would otherwise
      // throw on get.
      field.setAccessible(true);
      try {
        Object value = field.get(null);
        if (value != null)
          r.put(name.substring(prefix.length()), String.valueOf(value));
      } catch (Exception e) {
        // Cannot get value, ignoring
      }
    }
    return r;
  }

  /**
   * Goes through the periodic validation, so an installed license that has expired or been revoked
   * reports false here.
   */
  public boolean isLicensed() {
    return validLicense() != LicenseData.DISABLED;
  }

  /**
   * Checks only the type of the effective license without validating it, so an installed but
   * invalid license still counts.
   */
  public boolean hasAnyLicense() {
    return getEffectiveLicense().getLicenseType() != StructureLicenseType.DISABLED;
  }

  @NotNull
  public LicenseData getEffectiveLicense() {
    synchronized (myLock) {
      init();
      return myEffectiveLicense;
    }
  }

  @Override
  public long getReleaseDate() {
    return myReleaseDate;
  }

  @NotNull
  public StructureLicenseError getInstalledLicenseError() {
    synchronized (myLock) {
      init();
      return myInstalledLicenseError;
    }
  }

  /**
   * Normalizing and decoding happen outside the lock; if decoding or validation throws, nothing is
   * changed or persisted. With skipValidation set, an invalid license still becomes effective, and
   * the next validLicense call reports it as disabled. The validation timestamps are cleared so
   * the next check validates at once, and the text is persisted only after the lock is released.
   */
  public void installLicense(String licenseText, boolean skipValidation) throws LicenseException {
    licenseText = normalizeLicenseText(licenseText);
    LicenseData license = decodeLicense(licenseText);
    if (!skipValidation)
      validateLicense(license);
    synchronized (myLock) {
      init();
      myInstalledLicense = license;
      myEffectiveLicense = license;
      myLastValidationTimeNano = null;
      myLastValidationTimeMillis = 0L;
      myInstalledLicenseError = StructureLicenseError.NO_ERROR;
    }
    StructureUtil.setLongProperty(myApplicationProperties, STRUCTURE_LICENSE, licenseText);
  }

  public boolean isLicenseInstalled() {
    synchronized (myLock) {
      init();
      return myInstalledLicense != null;
    }
  }

  /**
   * Falls back to the default that init computed; the empty string stored afterwards is treated by
   * init as no license on the next start.
   */
  public void uninstallLicense() {
    synchronized (myLock) {
      init();
      myInstalledLicense = null;
      myEffectiveLicense = myDefaultLicense;
      myLastValidationTimeNano = null;
      myLastValidationTimeMillis = 0L;
      myInstalledLicenseError = StructureLicenseError.NO_ERROR;
    }
    StructureUtil.setLongProperty(myApplicationProperties, STRUCTURE_LICENSE, "");
  }

  /**
   * Callers must hold myLock. A stored license that decodes but fails validation is still
   * installed and effective, with only its error recorded; one that fails to decode leaves
   * myInstalledLicense null, so the default becomes effective.
   */
  private void init() {
    assert Thread.holdsLock(myLock);
    if (myInitialized)
      return;
    myInitialized = true;
    String license = StructureUtil.getLongProperty(myApplicationProperties, STRUCTURE_LICENSE);
    if (license != null && license.length() > 0) {
      try {
        myInstalledLicense = decodeLicense(license);
        validateLicense(myInstalledLicense);
      } catch (LicenseException e) {
        logger.warn("structure license is invalid: " + e);
        myInstalledLicenseError = e.getError();
      }
    }
    // Built even when a license is installed, so uninstallLicense always has a default to fall
    // back to.
    myDefaultLicense = createDefaultLicense();
    myEffectiveLicense = myInstalledLicense != null ? myInstalledLicense : myDefaultLicense;
  }

  /**
   * Null or empty text is returned as is, and decodeLicense then rejects it with NO_LICENSE. For
   * example, "  -----BEGIN CERTIFICATE-----\nMII abc\n-----END CERTIFICATE-----" is trimmed, cut
   * after the begin match and before the end match, stripped of spaces and rewrapped as
   * "-----BEGIN CERTIFICATE-----\nMIIabc\n-----END CERTIFICATE-----". A bare body "MIIabc" gets
   * newlines on both sides before wrapping.
   */
  private String normalizeLicenseText(String licenseText) {
    if (licenseText == null || licenseText.length() == 0)
      return licenseText;
    licenseText = licenseText.trim();
    Matcher bm = BEGIN_CERTIFICATE_P.matcher(licenseText);
    if (bm.find()) {
      licenseText = licenseText.substring(bm.end());
    } else {
      licenseText = "\n" + licenseText;
    }
    Matcher em = END_CERTIFICATE_P.matcher(licenseText);
    if (em.find()) {
      licenseText = licenseText.substring(0, em.start());
    } else {
      licenseText = licenseText + "\n";
    }
    return BEGIN_CERTIFICATE + licenseText.replace(" ", "") + END_CERTIFICATE;
  }

  /**
   * A DISABLED license is returned without validation. Otherwise, the result of the last
   * validation is reused until the window below has passed.
   */
  private LicenseData validLicense() {
    synchronized (myLock) {
      init();
      LicenseData license = myEffectiveLicense;
      if (license == LicenseData.DISABLED)
        return license;

      long nowNano = myTimeEnv.getNanoTime();
      long nowMillis = myTimeEnv.getMilliTime();
      // The nanosecond check compares by subtraction, so it still works if nanoTime wraps around.
      // The millisecond check also fires when the wall clock jumps forward. For example, if the
      // last check was at nano 0, then at nano 31e9 the difference 31e9 - 30e9 is positive and
      // validation runs again.
      if (myLastValidationTimeNano == null || nowNano - (myLastValidationTimeNano + VALIDATION_PERIOD_NANO) > 0 || nowMillis > myLastValidationTimeMillis + VALIDATION_PERIOD_MILLIS) {
        myLastValidationTimeNano = nowNano;
        myLastValidationTimeMillis = nowMillis;
        try {
          validateLicense(license);
          myEffectiveLicenseValid = true;
          myInstalledLicenseError = StructureLicenseError.NO_ERROR;
        } catch (LicenseException e) {
          myEffectiveLicenseValid = false;
          // Logs only when the error changes, so a persistently invalid license is not reported
          // every 30 seconds.
          if (myInstalledLicenseError != e.getError()) {
            logger.warn("structure license is invalid: " + e);
            myInstalledLicenseError = e.getError();
          }
        }
      }
      // myEffectiveLicense itself is kept, so a later successful validation, for example after the
      // JIRA licenses change, makes it usable again.
      return myEffectiveLicenseValid ? license : LicenseData.DISABLED;
    }
  }

  @NotNull
  private LicenseData decodeLicense(String license) throws LicenseException {
    if (license == null || license.length() == 0)
      throw new LicenseException(StructureLicenseError.NO_LICENSE);
    X509Certificate vendorCert;
    try {
      vendorCert = myCertificateManager.getVendorCertificate();
    } catch (CertificateException e) {
      logger.error("cannot initialize structure licensing (VCE)");
      throw new LicenseException(StructureLicenseError.VENDOR_CERTIFICATE_ERROR, e);
    }
    try {
      X509Certificate cert = CertificateManager.getCertificateFromString(license);
      if (!CertificateManager.isCertificateSigned(cert, vendorCert))
        throw new LicenseException(StructureLicenseError.NOT_SIGNED);
      Map<String, String> metadata = MetadataMapFactory.parseCertificate(cert);
      if (metadata == null || metadata.isEmpty())
        throw new LicenseException(StructureLicenseError.NO_METADATA);
      return new CertLicense(cert, metadata);
    } catch (CertificateException e) {
      throw new LicenseException(StructureLicenseError.LICENSE_CERTIFICATE_ERROR, e);
    }
  }

  @NotNull
  private LicenseData createDefaultLicense() {
    boolean betaRelease = myReleaseFlags.contains("beta");
    if (betaRelease)
      return new Beta(myTimeEnv);
    Iterable<LicenseDetails> licenses = myJiraLicenseManager.getLicenses();
    if (licenses != null) {
      LicenseDetails lastLicense = null;
      boolean anyNonFreeLicense = false;
      // Stops at the first paid license; lastLicense then holds the license the loop last visited,
      // which after a full pass is the last one.
      for (LicenseDetails license : licenses) {
        lastLicense = license;
        if (!isFreeJiraLicense(license)) {
          anyNonFreeLicense = true;
          break;
        }
      }
      // Requires at least one JIRA license and no paid ones; the organisation is taken from the
      // last license.
      if (lastLicense != null && !anyNonFreeLicense)
        return new SponsoredLicense(lastLicense, myJiraLicenseManager.getServerId());
    }
    // A developer license that runs at most one day from the persisted start point, but always has
    // at least one hour left.
    if (Util.DEV_MODE)
      return new MinuteLicense(DAY, 3600 * 1000);
    return LicenseData.DISABLED;
  }

  /**
   * Null counts as not free. A license counts as free when it has any of the community,
   * demonstration, developer, non-profit or open-source flags.
   */
  private boolean isFreeJiraLicense(LicenseDetails license) {
    if (license == null)
      return false;
    boolean free = license.isCommunity() || license.isDemonstration() || license.isDeveloper() || license.isNonProfit() || license.isOpenSource();
    if (!free)
      return false;
    // On JIRA version signatures below 70000, isLicenseSet is also called reflectively; only an
    // explicit false rejects the license, and a null result does not.
    if (Util.getJiraVersionSignature() < 70000) {
      MethodCall<Boolean> isLicenseSet = getIsLicenseSetCall();
      Boolean r = isLicenseSet.invoke(license);
      if (r != null && !r)
        return false;
    }
    return true;
  }

  private MethodCall<Boolean> getIsLicenseSetCall() {
    MethodCall<Boolean> isLicenseSet = myIsLicenseSet;
    if (isLicenseSet == null)
      //noinspection unchecked
      myIsLicenseSet = isLicenseSet = MethodCall.on(LicenseDetails.class).name("isLicenseSet").resultType(Boolean.class).resolve();
    return isLicenseSet;
  }

  /**
   * Labels are split on commas with any whitespace around them, so " beta , rc " becomes {"beta",
   * "rc"}; a missing or blank value gives an empty set.
   */
  private Set<String> getReleaseFlags(@NotNull Map<String, String> releaseProperties) {
    String labels = releaseProperties.get("LABELS");
    if (labels == null)
      return Collections.emptySet();
    labels = labels.trim();
    if (labels.length() == 0)
      return Collections.emptySet();
    String[] flags = labels.split("\\s*,\\s*");
    return new HashSet<String>(Arrays.asList(flags));
  }

  /**
   * Checks run in this order: expiry, known release date, maintenance against the release date,
   * revoked serials, server lock, user counts, then the license's own extraChecks. The first
   * failure throws.
   */
  private void validateLicense(LicenseData license) throws LicenseException {
    if (license == null)
      throw new LicenseException(StructureLicenseError.NO_LICENSE);
    if (LicenseUtil.isExpired(license))
      throw new LicenseException(StructureLicenseError.EXPIRED);
    if (myReleaseDate <= 0)
      throw new LicenseException(StructureLicenseError.NO_RELEASE_DATE);
    if (LicenseUtil.isMaintenanceExpired(license, myReleaseDate))
      throw new LicenseException(StructureLicenseError.UNSUPPORTED_VERSION);

    long serialNumber = license.getSerialNumber();
    // A serial of 0 skips the revocation list.
    if (serialNumber != 0) {
      for (long revokedNumber : REVOKED) {
        if (serialNumber == revokedNumber)
          throw new LicenseException(StructureLicenseError.REVOKED_LICENSE);
      }
    }

    if (license.isServerLocked()) {
      Collection<String> servers = license.getLicensedServers();
      if (servers == null || !servers.contains(myJiraLicenseManager.getServerId()))
        throw new LicenseException(StructureLicenseError.UNSUPPORTED_SERVER);
    }

    // Every JIRA license must be user-limited and allow no more users than this license; for
    // example, a 50-user license with a 100-user JIRA license fails. When there are no JIRA
    // licenses, this check passes.
    if (!license.isUnlimitedNumberOfUsers()) {
      for (LicenseDetails jiraLicense : myJiraLicenseManager.getLicenses()) {
        if (jiraLicense.isUnlimitedNumberOfUsers())
          throw new LicenseException(StructureLicenseError.JIRA_LICENSE_MISMATCH_USERS);
        int n = license.getMaximumNumberOfUsers();
        int j = jiraLicense.getJiraLicense().getMaximumNumberOfUsers();
        if (j > n)
          throw new LicenseException(StructureLicenseError.JIRA_LICENSE_MISMATCH_USERS);
      }
    }

    license.extraChecks();
  }

  /**
   * An absent date gives 0, which other code reads as not set; text that does not parse gives
   * INVALID_DATE.
   */
  private long toDate(String dateString) throws LicenseException {
    if (dateString == null || dateString.length() == 0)
      return 0;
    try {
      Date date = DATE_FORMAT.parse(dateString);
      return date == null ? 0 : date.getTime();
    } catch (Exception e) {
      throw new LicenseException(StructureLicenseError.INVALID_DATE);
    }
  }

  /**
   * An absent value gives 0; CertLicense then rejects a product id of 0 as BAD_PRODUCT_ID.
   */
  private int toInt(String value) throws LicenseException {
    if (value == null || value.length() == 0)
      return 0;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new LicenseException(StructureLicenseError.INVALID_NUMBER);
    }
  }

  /**
   * Reads the persisted start time, or uses the current time when the property is absent or
   * unparsable. It is clamped so it is never later than LOAD_TIME, and it is written back only
   * when it was not read, so the first run fixes it for later runs. A stored value later than
   * LOAD_TIME is clamped but not rewritten.
   */
  private long getStartPoint() {
    boolean hasProperty = false;
    long time = myTimeEnv.getMilliTime(); // fallback
    try {
      time = Long.parseLong(myApplicationProperties.getString(STRUCTURE_START_TIME));
      hasProperty = true;
    } catch (Exception e) {
    }
    time = Math.min(time, LOAD_TIME); // never leave in the future
    if (!hasProperty)
      myApplicationProperties.setString(STRUCTURE_START_TIME, Long.toString(time)); // persist for next runs
    return time;
  }

  static class TimeEnv {
    long getNanoTime() {
      return System.nanoTime();
    }
    long getMilliTime() {
      return System.currentTimeMillis();
    }
  }

  static class Beta extends LicenseData {
    public static final String EXPIRES = "20111001";

    private final long myExpiration;

    /**
     * If the fixed date fails to parse, expiration falls back to construction time, so the license
     * is expired at once.
     */
    Beta(TimeEnv timeEnv) {
      long expiration;
      try {
        expiration = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(EXPIRES).getTime();
      } catch (ParseException e) {
        expiration = timeEnv.getMilliTime();
      }
      myExpiration = expiration;
    }

    public StructureLicenseType getLicenseType() {
      return StructureLicenseType.BETA;
    }

    public long getExpirationTimestamp() {
      return myExpiration;
    }
  }

  private class MinuteLicense extends LicenseData {
    private final long myExpiration;
    private final long myNanoExpiration;

    /**
     * @param spanMaxMillis restricts expiration point to fixed interval from license load time
     * @param spanMinMillis always gives minimal span to expiration (if load plus interval has passed)
     */
    public MinuteLicense(long spanMaxMillis, long spanMinMillis) {
      long now = myTimeEnv.getMilliTime();
      // With start point S, at now = S + 2 days the result is max(S + 1 day, now + 1 hour) = now +
      // 1 hour; at now = S + 1 hour it is S + 1 day.
      myExpiration = Math.max(getStartPoint() + spanMaxMillis, now + spanMinMillis);
      // Mirrors the same remaining span on the monotonic clock, so extraChecks expires it even if
      // the wall clock is moved back.
      myNanoExpiration = myTimeEnv.getNanoTime() + (myExpiration - now) * 1000000L;
    }

    public StructureLicenseType getLicenseType() {
      return StructureLicenseType.DEVENV;
    }

    public String getLicensee() {
      return "Plugin Developer";
    }

    public long getExpirationTimestamp() {
      return myExpiration;
    }

    public void extraChecks() throws LicenseException {
      if (myTimeEnv.getNanoTime() - myNanoExpiration > 0)
        throw new LicenseException(StructureLicenseError.EXPIRED);
    }
  }

  /**
   * Locked to the server id taken at creation; extraChecks repeats the free check on every JIRA
   * license at each validation, so adding a paid JIRA license makes it fail with
   * FREE_LICENSE_EXPECTED.
   */
  private class SponsoredLicense extends LicenseData {
    private final String myLicensee;
    private final String myServerId;

    public SponsoredLicense(LicenseDetails license, String serverId) {
      myServerId = serverId;
      myLicensee = StructureUtil.nn(license.getOrganisation());
    }

    public StructureLicenseType getLicenseType() {
      return StructureLicenseType.FREE;
    }

    public String getLicensee() {
      return myLicensee;
    }

    public Collection<String> getLicensedServers() {
      return Collections.singleton(myServerId);
    }

    public boolean isServerLocked() {
      return true;
    }

    public final void extraChecks() throws LicenseException {
      for (LicenseDetails license : myJiraLicenseManager.getLicenses()) { // verify again that no paid licenses
        if (!isFreeJiraLicense(license))
          throw new LicenseException(StructureLicenseError.FREE_LICENSE_EXPECTED);
      }
    }
  }

  private class CertLicense extends LicenseData {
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

    /**
     * Missing metadata keys give 0 or null; a missing server id leaves the license not
     * server-locked. A non-positive product id or a zero serial is rejected here, while a positive
     * but wrong product id is caught only by extraChecks. Any type other than "evaluation" in any
     * case, including a missing one, is COMMERCIAL.
     */
    public CertLicense(X509Certificate certificate, Map<String, String> metadata) throws LicenseException {
      myCertificate = certificate;
      myMetadata = metadata;
      myLicensee = getCertificateSubjectCN(certificate);
      Date date = certificate.getNotAfter();
      myExpirationDate = date == null ? 0 : date.getTime();
      myMaintenanceExpiration = toDate(metadata.get("vndMaintainedUntil"));
      myMaxUsers = toInt(metadata.get(Metadata.APP_LICENSED_USERS.key));
      String serverId = metadata.get(Metadata.APP_SERVER_ID.key);
      myLicensedServers = serverId == null ? null : Collections.singleton(serverId);
      myProductId = toInt(metadata.get(Metadata.VENDOR_PRODUCT_ID.key));
      if (myProductId <= 0)
        throw new LicenseException(StructureLicenseError.BAD_PRODUCT_ID);

      BigInteger serialNumber = certificate.getSerialNumber();
      if (serialNumber == null || serialNumber.compareTo(BigInteger.ZERO) == 0)
        throw new LicenseException(StructureLicenseError.BAD_CUSTOMER_ID);

      // longValue keeps only the low 64 bits, while mySerial formats the full value.
      mySerialNumber = serialNumber.longValue();
      mySerial = formatSerial(serialNumber);
      String licenseType = metadata.get(Metadata.APP_LICENSE_TYPE.key);
      myLicenseType = "evaluation".equalsIgnoreCase(licenseType) ? StructureLicenseType.EVALUATION : StructureLicenseType.COMMERCIAL;
    }

    /**
     * Returns the text after the first "CN=". A quoted value is read up to the closing quote, with
     * backslash escapes, so CN="A\"B, C",O=D gives A"B, C; an unquoted value runs to the next
     * comma, so CN=Team,O=D gives Team. A missing or empty CN gives "?", and a value ending in a
     * lone backslash gets " (??)" appended.
     */
    private String getCertificateSubjectCN(X509Certificate cert) {
      String dn = CertificateManager.getCertificateSubjectDN(cert);
      int dlen = dn.length();
      int k = dn.indexOf("CN=");
      if (k < 0) {
        return "?";
      }
      k += "CN=".length();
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
          } else if (c == '\\') {
            esc = true;
          } else if (c == '"') {
            break;
          } else
            b.append(c);
        }
        if (esc) {
          // ending with backslash
          b.append(" (??)");
        }
        return b.toString();
      } else {
        int p = dn.indexOf(',', k);
        if (p < 0)
          return dn.substring(k);
        else
          return dn.substring(k, p);
      }
    }

    public StructureLicenseType getLicenseType() {
      return myLicenseType;
    }

    /**
     * The product id must equal STRUCTURE_PRODUCT_ID, and the app support store can block a
     * license by its dash-formatted serial.
     */
    public void extraChecks() throws LicenseException {
      if (myProductId != STRUCTURE_PRODUCT_ID)
        throw new LicenseException(StructureLicenseError.INVALID_PRODUCT);
      if (myAppSupportStore.isLicenseBlocked(mySerial))
        throw new LicenseException(StructureLicenseError.REVOKED_LICENSE);
    }

    public int getProductId() {
      return myProductId;
    }

    public X509Certificate getCertificate() {
      return myCertificate;
    }

    public Map<String, String> getMetadata() {
      return myMetadata;
    }

    public String getLicensee() {
      return StructureUtil.nn(myLicensee);
    }

    public long getExpirationTimestamp() {
      return myExpirationDate;
    }

    public long getMaintenanceExpirationDate() {
      return myMaintenanceExpiration;
    }

    public Collection<String> getLicensedServers() {
      return myLicensedServers;
    }

    public boolean isServerLocked() {
      return myLicensedServers != null;
    }

    public int getMaximumNumberOfUsers() {
      return myMaxUsers;
    }

    public String getSerial() {
      return mySerial;
    }

    @Override
    public long getSerialNumber() {
      return mySerialNumber;
    }
  }

  /**
   * Inserts dashes every three digits counted from the right, so 1234567 becomes "1-234-567" and
   * 123456 becomes "123-456".
   */
  private static String formatSerial(BigInteger serialNumber) {
    StringBuilder r = new StringBuilder();
    r.append(serialNumber);
    for (int i = r.length() - 3; i > 0; i -= 3) {
      r.insert(i, '-');
    }
    return r.toString();
  }

  /**
   * Serial numbers that validateLicense rejects with REVOKED_LICENSE; each is compared against
   * getSerialNumber.
   */
  private static long[] REVOKED = {
    1316206776626L, 1326283559655L, 1317570597187L, 1328617270721L,
    1328884967047L, 1329389223753L, 1323696402926L, 1328782887832L,
    1323950756860L, 1336982344793L, 1333134199849L, 1338936239861L,
    1340659895168L, 1341437863787L, 1340907107462L, 1335344019588L,
    1349700182186L, 1354202970182L, 1357946950017L, 1351786566934L,
    1358152714557L, 1352721468350L, 1371566089781L, 1352129859964L,
    1373306526765L, 1383638690894L, 1386342565122L, 1392982798763L,
    1393420596591L, 1366960052305L, 1392816087077L, 1393854597671L,
    1395402834070L, 1393251356852L, 1402671297366L, 1402400746824L,
    1369841619395L, 1389102897745L, 1431634481371L, 1423576939485L,
    1434404181671L, 1431425162356L, 1443727352068L, 1417096429860L,
    1460737774131L
  };

}
