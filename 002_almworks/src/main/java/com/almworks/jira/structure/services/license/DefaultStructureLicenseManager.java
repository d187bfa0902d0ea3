/*
 * Decides which license governs the plugin's features and whether that license currently allows a
 * given feature. On the first call made under the lock, init reads any stored license text from
 * application properties and decodes it into a CertLicense by checking its signature against the
 * embedded vendor certificate. It also builds a default license, which is Beta, MinuteLicense in
 * dev mode, SponsoredLicense on a free Jira license, or DISABLED. myLock guards all mutable state.
 * installLicense and uninstallLicense swap the effective license and persist or clear the stored
 * text, and feature checks revalidate the effective license at most every 30 seconds, yielding
 * DISABLED while it fails.
 */
package com.almworks.jira.structure.services.license;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.licensing.support.CertificateUtils;
import com.atlassian.plugin.licensing.support.Metadata;
import com.atlassian.plugin.licensing.support.MetadataMapFactory;

import java.io.ByteArrayInputStream;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStructureLicenseManager implements StructureLicenseManager {
  private static final Logger logger = LoggerFactory.getLogger(StructureLicenseManager.class);

  /**
   * Application-property key for the installed license text. uninstallLicense writes an empty
   * string here, and init treats empty or null as no license installed.
   */
  private static final String STRUCTURE_LICENSE = "com.almworks.structure.license";
  /**
   * Key holding the first-recorded start time in epoch milliseconds as a decimal string, read and
   * written only by getStartPoint.
   */
  private static final String STRUCTURE_START_TIME = "com.almworks.structure.license.starttime";

  /**
   * Markers that normalizeLicenseText uses to frame pasted license text before it is parsed as a
   * certificate.
   */
  private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
  private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

  /**
   * Parses the vndMaintainedUntil metadata value, which has a four-digit year, then month, then
   * day, separated by dashes, into epoch milliseconds at midnight in the JVM default time zone.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  /**
   * A CertLicense passes extraChecks only when its product-id metadata equals this value, even
   * though its constructor accepts any positive id.
   */
  private static final int STRUCTURE_PRODUCT_ID = 111;
  /**
   * The expression evaluates left to right, so 30*1000*1000 = 30,000,000 still fits in an int, and
   * the final long factor gives 30,000,000,000 ns, which is 30 seconds, without int overflow.
   */
  private static final long VALIDATION_PERIOD_NANO = 30 * 1000 * 1000 * 1000L;

  /**
   * Captured when the class is loaded. getStartPoint never returns a start time later than this.
   */
  private static final long LOAD_TIME = System.currentTimeMillis();
  /**
   * 86,400,000 ms. validateLicense also uses it as a threshold: an expiration or maintenance
   * timestamp at or below one day counts as unset, so the value 0 from toDate or a missing
   * certificate date skips that check.
   */
  private static final long DAY = 24 * 3600L * 1000L;

  private final ApplicationProperties myApplicationProperties;
  private final JiraLicenseManager myJiraLicenseManager;

  /**
   * Values of ReleaseInfo's static String fields named RELEASE_*, keyed by the name without the
   * prefix, for example DATE, DATE_FORMAT and LABELS.
   */
  private final Map<String, String> myReleaseProperties;
  /**
   * Entries of the comma-separated LABELS release property. The presence of "beta" selects the
   * Beta default license.
   */
  private final Set<String> myReleaseFlags;
  /**
   * Guards every non-final field below. init asserts that the caller holds it.
   */
  private final Object myLock = new Object();

  private boolean myInitialized = false;
  /**
   * Null when nothing is stored or decoding failed. A stored license that decodes but fails
   * validation is still kept here.
   */
  private LicenseData myInstalledLicense;
  private LicenseData myDefaultLicense;
  /**
   * Starts as DISABLED until init replaces it with the installed or default license.
   */
  private LicenseData myEffectiveLicense = LicenseData.DISABLED;
  /**
   * Error code from the last failed load of the stored license, or 0 when loading succeeded or
   * after install or uninstall.
   */
  private long myInstalledLicenseError;

  /**
   * Filled lazily by getVendorCert. It stays null after a parse failure, so the next decode tries
   * again.
   */
  private X509Certificate myVendorCertificate;

  /**
   * System.nanoTime of the last validation in validLicense. Install and uninstall reset it to 0,
   * its start value.
   */
  private long myLastValidationTime;
  /**
   * Cached verdict of the last validation, returned between revalidations.
   */
  private boolean myEffectiveLicenseValid;

  /**
   * Release time in epoch milliseconds, or -1 when ReleaseInfo gives no usable date. In that case
   * validateLicense rejects any license that carries a maintenance date with code 1010.
   */
  private final long myReleaseDate;

  public DefaultStructureLicenseManager(ApplicationProperties applicationProperties,
    JiraLicenseManager jiraLicenseManager)
  {
    myApplicationProperties = applicationProperties;
    myJiraLicenseManager = jiraLicenseManager;
    myReleaseProperties = readReleaseProperties();
    myReleaseFlags = getReleaseFlags(myReleaseProperties);

    long release = -1;
    try {
      // Any failure leaves release at -1: a missing DATE_FORMAT or DATE value, or a pattern or
      // date that cannot be parsed, is caught below and only logged.
      SimpleDateFormat df = new SimpleDateFormat(myReleaseProperties.get("DATE_FORMAT"), Locale.US);
      String date = myReleaseProperties.get("DATE");
      release = df.parse(date).getTime();
    } catch (Exception e) {
      logger.error("broken release", e);
    }
    myReleaseDate = release;
  }

  /**
   * Reads release metadata from ReleaseInfo by reflection. Instance fields, non-String fields and
   * fields without the RELEASE_ prefix are skipped. For example, a static field RELEASE_LABELS
   * becomes the key "LABELS". Null values and fields that cannot be read are silently left out.
   */
  private static Map<String, String> readReleaseProperties() {
    HashMap<String, String> result = new HashMap<>();
    Field[] fields = ReleaseInfo.class.getDeclaredFields();
    String prefix = "RELEASE_";
    for (Field field : fields) {
      String name = field.getName();
      if (!Modifier.isStatic(field.getModifiers()) || field.getType() != String.class || !name.startsWith(prefix))
        continue;
      // Needed so that private constants in ReleaseInfo can be read. Because the fields are
      // static, field.get is called with null.
      field.setAccessible(true);
      try {
        Object value = field.get(null);
        if (value != null)
          result.put(name.substring(prefix.length()), String.valueOf(value));
      } catch (Exception e) {
        // ignore
      }
    }
    return result;
  }

  @Override
  public boolean isLicensed(StructureFeature feature) {
    // Goes through validLicense, so a license that failed its latest periodic validation is
    // replaced by DISABLED before its features are checked.
    LicenseData license = validLicense();
    return isFeatureSupported(license, feature);
  }

  @Override
  public void checkLicense(StructureFeature feature) throws LicenseException {
    // Same path as isLicensed, but a missing feature is reported as LicenseException code 1002
    // instead of false.
    LicenseData license = validLicense();
    if (!isFeatureSupported(license, feature))
      throw new LicenseException(1002);
  }

  @Override
  public LicenseData getEffectiveLicense() {
    // Returns the effective license as stored, without the periodic validation that validLicense
    // applies.
    synchronized (myLock) {
      init();
      return myEffectiveLicense;
    }
  }

  @Override
  public long getReleaseDate() {
    // Read without the lock because the field is final and set in the constructor.
    return myReleaseDate;
  }

  @Override
  public long getInstalledLicenseError() {
    synchronized (myLock) {
      init();
      return myInstalledLicenseError;
    }
  }

  @Override
  public void installLicense(String licenseText) throws LicenseException {
    // Normalizing, decoding and validating all happen before the lock and before any state
    // changes, so a bad license throws and leaves the current license and the stored text
    // untouched.
    licenseText = normalizeLicenseText(licenseText);
    LicenseData license = decodeLicense(licenseText);
    validateLicense(license);
    synchronized (myLock) {
      // init runs first so that a later lazy init cannot overwrite the new license with the old
      // stored text.
      init();
      myInstalledLicense = license;
      myEffectiveLicense = license;
      myLastValidationTime = 0;
      myInstalledLicenseError = 0;
    }
    // Stores the normalized text, not the raw input, after the lock is released.
    Util.setLongProperty(myApplicationProperties, STRUCTURE_LICENSE, licenseText);
  }

  @Override
  public boolean isLicenseInstalled() {
    // True also for a stored license that decoded but failed validation in init, because that
    // license is kept.
    synchronized (myLock) {
      init();
      return myInstalledLicense != null;
    }
  }

  @Override
  public void uninstallLicense() {
    synchronized (myLock) {
      init();
      myInstalledLicense = null;
      // Falls back to the default license that init computed, which can be DISABLED.
      myEffectiveLicense = myDefaultLicense;
      myLastValidationTime = 0;
      myInstalledLicenseError = 0;
    }
    Util.setLongProperty(myApplicationProperties, STRUCTURE_LICENSE, "");
  }

  /**
   * Lazy one-time setup, done under myLock. myInitialized is set before the work, so an unchecked
   * exception thrown below is not retried on later calls. The default license is built even when a
   * license is installed, so that uninstallLicense has a fallback.
   */
  private void init() {
    assert Thread.holdsLock(myLock);
    if (myInitialized)
      return;
    myInitialized = true;
    String license = Util.getLongProperty(myApplicationProperties, STRUCTURE_LICENSE);
    if (license != null && license.length() > 0) {
      try {
        // If decoding succeeds but validation throws, myInstalledLicense keeps the decoded license
        // and the error code is recorded as well.
        myInstalledLicense = decodeLicense(license);
        validateLicense(myInstalledLicense);
      } catch (LicenseException e) {
        logger.error("structure license is invalid", e);
        myInstalledLicenseError = e.getErrorCode();
      }
    }
    myDefaultLicense = createDefaultLicense();
    myEffectiveLicense = myInstalledLicense != null ? myInstalledLicense : myDefaultLicense;
  }

  /**
   * Frames the text with certificate markers. Leading text before BEGIN is cut off, and a missing
   * BEGIN is prepended with a newline; text after END is cut off, and a missing END is appended
   * with a newline. For example, "xyz" becomes BEGIN + "\nxyz\n" + END. Null or empty input is
   * returned unchanged, and decodeLicense then rejects it with code 1000.
   */
  private String normalizeLicenseText(String licenseText) {
    if (licenseText == null || licenseText.length() == 0)
      return licenseText;
    licenseText = licenseText.trim();
    if (!licenseText.startsWith(BEGIN_CERTIFICATE)) {
      int index = licenseText.indexOf(BEGIN_CERTIFICATE);
      if (index >= 0) {
        licenseText = licenseText.substring(index);
      } else {
        licenseText = BEGIN_CERTIFICATE + "\n" + licenseText;
      }
    }
    if (!licenseText.endsWith(END_CERTIFICATE)) {
      int index = licenseText.indexOf(END_CERTIFICATE);
      if (index >= 0) {
        licenseText = licenseText.substring(0, index + END_CERTIFICATE.length());
      } else {
        licenseText = licenseText + "\n" + END_CERTIFICATE;
      }
    }
    return licenseText;
  }

  /**
   * False for a null license, a null feature set, or a set that lacks the feature.
   */
  private static boolean isFeatureSupported(LicenseData data, StructureFeature feature) {
    if (data == null) {
      return false;
    }
    Set<StructureFeature> features = data.getSupportedFeatures();
    return features != null && features.contains(feature);
  }

  /**
   * Returns the effective license when its latest validation passed, and DISABLED otherwise.
   * Validation reruns only after more than 30 s of nanoTime have passed since the last run. For
   * example, a license validated at time t is trusted without rechecking until t+30 s, even if its
   * expiry passes in between. DISABLED itself is returned at once without validation.
   */
  private LicenseData validLicense() {
    synchronized (myLock) {
      init();
      final LicenseData license = myEffectiveLicense;
      if (license == LicenseData.DISABLED)
        return license;
      long now = System.nanoTime();
      if (now > myLastValidationTime + VALIDATION_PERIOD_NANO) {
        myLastValidationTime = now;
        try {
          validateLicense(license);
          myEffectiveLicenseValid = true;
        } catch (LicenseException e) {
          myEffectiveLicenseValid = false;
        }
      }
      return myEffectiveLicenseValid ? license : LicenseData.DISABLED;
    }
  }

  /**
   * Turns license text into a CertLicense. Empty input gives code 1000, a parse error gives 1001,
   * a signature that does not verify against the vendor certificate gives 1004, and empty or
   * missing metadata gives 1005. The CertLicense constructor can add codes 1006, 1007, 1008 and
   * 1016.
   */
  private LicenseData decodeLicense(String license) throws LicenseException {
    if (license == null || license.length() == 0)
      throw new LicenseException(1000);
    try {
      X509Certificate cert = CertificateUtils.getCertificateFromString(license);
      if (!CertificateUtils.isCertificateSigned(cert, getVendorCert()))
        throw new LicenseException(1004);
      Map<String, String> metadata = MetadataMapFactory.parseCertificate(cert);
      if (metadata == null || metadata.isEmpty())
        throw new LicenseException(1005);
      return new CertLicense(cert, metadata);
    } catch (CertificateException e) {
      throw new LicenseException(1001, e);
    }
  }

  /**
   * Caches the parsed vendor certificate after the first success. The cache is not guarded by
   * myLock.
   */
  private X509Certificate getVendorCert() throws LicenseException {
    if (myVendorCertificate == null)
      myVendorCertificate = createVendorCertificate();
    return myVendorCertificate;
  }

  private X509Certificate createVendorCertificate() throws LicenseException {
    try {
      // Parses the embedded VENDOR_CERT bytes. A parse failure is logged and rethrown as code
      // 1003, which makes every decode fail.
      return CertificateUtils.getCertificateFromStream(new ByteArrayInputStream(VENDOR_CERT));
    } catch (CertificateException e) {
      logger.error("cannot initialize structure licensing (VCE)");
      throw new LicenseException(1003, e);
    }
  }

  /**
   * Precedence: the "beta" release label wins, then dev mode, then a free Jira license. Any other
   * case yields DISABLED.
   */
  private LicenseData createDefaultLicense() {
    boolean betaRelease = myReleaseFlags.contains("beta");
    if (betaRelease)
      return new Beta();
    if (Util.DEV_MODE) {
      // dev
      return new MinuteLicense(DAY, 3600L * 1000L);
    }
    // prod
    LicenseDetails license = myJiraLicenseManager.getLicense();
    if (isFreeJiraLicense(license))
      return new SponsoredLicense(license, myJiraLicenseManager.getServerId());
    return LicenseData.DISABLED;
  }

  /**
   * Counts community, demonstration, developer, non-profit and open-source Jira licenses as free.
   * A null or unset Jira license is not free.
   */
  private boolean isFreeJiraLicense(LicenseDetails license) {
    if (license == null || !license.isLicenseSet())
      return false;
    return license.isCommunity() || license.isDemonstration() || license.isDeveloper() || license.isNonProfit() || license.isOpenSource();
  }

  /**
   * Splits on commas together with their surrounding whitespace after trimming the whole string.
   * For example, " beta , rc " becomes {"beta", "rc"}. A missing or blank value gives an immutable
   * empty set.
   */
  private Set<String> getReleaseFlags(Map<String, String> releaseProperties) {
    String labels = releaseProperties.get("LABELS");
    if (labels == null)
      return Collections.emptySet();
    labels = labels.trim();
    if (labels.length() == 0)
      return Collections.emptySet();
    String[] flags = labels.split("\\s*,\\s*");
    return new HashSet<>(Arrays.asList(flags));
  }

  /**
   * Checks run in order and stop at the first failure. Expiration applies only when it is above
   * one day. Maintenance, when set, needs a known release date and must not end before it. A
   * server-locked license must list Jira's current server id. A limited license needs a limited
   * Jira license whose user count is not larger. Last, the license's own extraChecks run.
   */
  private void validateLicense(LicenseData license) throws LicenseException {
    if (license == null)
      throw new LicenseException(1000);
    long expiration = license.getExpirationTimestamp();
    // An expiration of 0, meaning no expiration, passes, while any real timestamp in the past
    // fails with code 1009.
    if (expiration > DAY && expiration < System.currentTimeMillis())
      throw new LicenseException(1009);
    long maintenanceExpiration = license.getMaintenanceExpirationDate();
    if (maintenanceExpiration > DAY) {
      long releaseDate = myReleaseDate;
      if (releaseDate <= 0)
        throw new LicenseException(1010);
      // A license whose maintenance ended before this build's release date cannot be used with the
      // build, and fails with code 1011.
      if (maintenanceExpiration < releaseDate)
        throw new LicenseException(1011);
    }
    if (license.isServerLocked()) {
      Collection<String> servers = license.getLicensedServers();
      if (servers == null || !servers.contains(myJiraLicenseManager.getServerId()))
        throw new LicenseException(1012);
    }
    // For example, a license for 50 users fails with code 1013 on a Jira licensed for 100 users or
    // for unlimited users, but passes on a Jira licensed for 50.
    if (!license.isUnlimitedNumberOfUsers()) {
      LicenseDetails jiraLicense = myJiraLicenseManager.getLicense();
      if (jiraLicense.isUnlimitedNumberOfUsers())
        throw new LicenseException(1013);
      int maxUsers = license.getMaximumNumberOfUsers();
      int jiraMaxUsers = jiraLicense.getMaximumNumberOfUsers();
      if (jiraMaxUsers > maxUsers)
        throw new LicenseException(1013);
    }
    license.extraChecks();
  }

  /**
   * Missing or empty text gives 0, which validateLicense treats as no date. Text that cannot be
   * parsed gives code 1006.
   */
  private long toDate(String dateString) throws LicenseException {
    if (dateString == null || dateString.length() == 0)
      return 0;
    try {
      Date date = DATE_FORMAT.parse(dateString);
      return date == null ? 0 : date.getTime();
    } catch (Exception e) {
      throw new LicenseException(1006);
    }
  }

  /**
   * Missing or empty text gives 0. Non-numeric text gives code 1007. A missing product id
   * therefore becomes 0 and is then rejected by the CertLicense constructor.
   */
  private int toInt(String value) throws LicenseException {
    if (value == null || value.length() == 0)
      return 0;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new LicenseException(1007);
    }
  }

  /**
   * Returns the persisted start time, or the current time when the property is missing or
   * unparseable, clamped so that it is never later than LOAD_TIME. On a first run this records
   * LOAD_TIME itself unless the clock went backwards. The property is written only when it was
   * absent, so a stored value later than LOAD_TIME is clamped in the result but not rewritten.
   */
  private long getStartPoint() {
    boolean hasProperty = false;
    long time = System.currentTimeMillis();
    try {
      time = Long.parseLong(myApplicationProperties.getString(STRUCTURE_START_TIME));
      hasProperty = true;
    } catch (Exception e) {
      // ignore
    }

    time = Math.min(time, LOAD_TIME);
    if (!hasProperty) {
      myApplicationProperties.setString(STRUCTURE_START_TIME, Long.toString(time));
    }
    return time;
  }

  /**
   * Default license for builds labelled "beta". It grants all features and reports type 2, and it
   * expires at the fixed EXPIRES day, or at construction time if that string cannot be parsed.
   */
  static class Beta extends LicenseData {
    public static final String EXPIRES = "20111001";
    private final long myExpiration;

    Beta() {
      long expiration;
      try {
        expiration = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(EXPIRES).getTime();
      } catch (ParseException e) {
        expiration = System.currentTimeMillis();
      }
      myExpiration = expiration;
    }

    @Override
    public int getLicenseType() {
      return 2;
    }

    @Override
    public long getExpirationTimestamp() {
      return myExpiration;
    }

    @Override
    public Set<StructureFeature> getSupportedFeatures() {
      return StructureFeature.ALL;
    }
  }

  /**
   * Dev-mode license with a wall-clock expiry and a matching System.nanoTime deadline. extraChecks
   * compares against the nanoTime deadline, which is not affected by changes to the system clock.
   */
  private class MinuteLicense extends LicenseData {
    private final long myExpiration;
    private final long myNanoExpiration;

    public MinuteLicense(long bigSpan, long smallSpan) {
      long now = System.currentTimeMillis();
      // For example, with a start point two hours ago, a one-day bigSpan and a one-hour smallSpan,
      // the expiry is start + 24 h, which is now + 22 h and beats now + 1 h.
      myExpiration = Math.max(getStartPoint() + bigSpan, now + smallSpan);
      // Converts the remaining milliseconds into nanoseconds (times 1,000,000) and adds them to
      // the current nanoTime, so that both deadlines fall at the same moment.
      myNanoExpiration = System.nanoTime() + (myExpiration - now) * 1000000L;
    }

    @Override
    public int getLicenseType() {
      return 3;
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
    public Set<StructureFeature> getSupportedFeatures() {
      return StructureFeature.ALL;
    }

    @Override
    public void extraChecks() throws LicenseException {
      if (System.nanoTime() > myNanoExpiration)
        throw new LicenseException(1009);
    }
  }

  /**
   * Grants all features to the licensee and server of a free JIRA deployment
   */
  private class SponsoredLicense extends LicenseData {
    /**
     * The licensee is taken from the Jira license organisation through Util.nn, and the server id
     * is Jira's id when the license was created.
     */
    private final String myLicensee;
    private final String myServerId;

    public SponsoredLicense(LicenseDetails license, String serverId) {
      myServerId = serverId;
      myLicensee = Util.nn(license.getOrganisation());
    }

    @Override
    public int getLicenseType() {
      return 4;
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
      // Always locked, so validateLicense requires Jira's current server id to equal the id
      // captured when the license was created.
      return true;
    }

    @Override
    public Set<StructureFeature> getSupportedFeatures() {
      return StructureFeature.ALL;
    }

    @Override
    public final void extraChecks() throws LicenseException {
      // Once installed, keep validating ourselves against current JIRA license
      if (!isFreeJiraLicense(myJiraLicenseManager.getLicense()))
        throw new LicenseException(1015);
    }
  }

  /**
   * License read from a signed certificate. All fields are derived once in the constructor from
   * the certificate and its metadata map. The constructor rejects a non-positive product id with
   * code 1008 and a missing or zero serial number with code 1016, before validateLicense ever
   * runs.
   */
  private class CertLicense extends  LicenseData {
    private final X509Certificate myCertificate;
    private final Map<String, String> myMetadata;
    private final String myLicensee;
    private final long myExpirationDate;
    private final long myMaintenanceExpiration;
    private final Set<String> myLicensedServers;
    private final int myMaxUsers;
    private final int myProductId;
    private final String mySerial;
    private final int myLicenseType;

    public CertLicense(X509Certificate certificate, Map<String,String> metadata) throws LicenseException {
      myCertificate = certificate;
      myMetadata = metadata;
      myLicensee = getCertificateSubjectCN(certificate);
      Date date = certificate.getNotAfter();
      myExpirationDate = date == null ? 0 : date.getTime();
      // When vndMaintainedUntil is missing, the value is 0, so validateLicense skips the
      // maintenance check.
      myMaintenanceExpiration = toDate(metadata.get("vndMaintainedUntil"));
      myMaxUsers = toInt(metadata.get(Metadata.APP_LICENSED_USERS.key));
      String serverId = metadata.get(Metadata.APP_SERVER_ID.key);
      // A license is server-locked only when its metadata names a server id. Otherwise the set
      // stays null.
      myLicensedServers = (serverId == null) ? null : Collections.singleton(serverId);
      myProductId = toInt(metadata.get(Metadata.VENDOR_PRODUCT_ID.key));
      if (myProductId <= 0)
        throw new LicenseException(1008);
      BigInteger serialNumber = certificate.getSerialNumber();
      if (serialNumber == null || serialNumber.compareTo(BigInteger.ZERO) == 0)
        throw new LicenseException(1016);
      mySerial = formatSerial(serialNumber);
      String licenseType = metadata.get(Metadata.APP_LICENSE_TYPE.key);
      // Type 5 when the license-type metadata equals "evaluation" in any letter case, and type 1
      // for everything else, including a missing value.
      myLicenseType = "evaluation".equalsIgnoreCase(licenseType) ? 5 : 1;
    }

    /**
     * Takes the value after the first "CN=" in the subject DN. A quoted value runs to the closing
     * quote, with a backslash escaping the next character. An unquoted value runs to the next
     * comma or the end. For example, CN=Acme, O=X gives "Acme", and CN="A\"B, C" gives A"B, C. A
     * missing CN or nothing after it gives "?". A dangling backslash at the end adds " (??)".
     */
    private String getCertificateSubjectCN(X509Certificate cert) {
      String dn = CertificateUtils.getCertificateSubjectDN(cert);
      int dlen = dn.length();
      int k = dn.indexOf("CN=");
      if (k < 0)
        return "?";
      k += 3;
      if (k >= dlen)
        return "?";
      if (dn.charAt(k) == '"') {
        StringBuilder builder = new StringBuilder();
        boolean esc = false;
        for (k = k + 1; k < dlen; k++) {
          char c = dn.charAt(k);
          if (esc) {
            builder.append(c);
            esc = false;
          } else if (c == '\\') {
            esc = true;
          } else if (c == '"') {
            break;
          } else {
            builder.append(c);
          }
        }
        if (esc)
          builder.append(" (??)");
        return builder.toString();
      }
      int comma = dn.indexOf(',', k);
      if (comma < 0)
        return dn.substring(k);
      return dn.substring(k, comma);
    }

    @Override
    public int getLicenseType() {
      return myLicenseType;
    }

    @Override
    public void extraChecks() throws LicenseException {
      // The product id is checked here rather than in the constructor, so a signed license for
      // another product still decodes and fails later with code 1014.
      if (myProductId != STRUCTURE_PRODUCT_ID)
        throw new LicenseException(1014);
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

    @Override
    public String getLicensee() {
      return Util.nn(myLicensee);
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
      // Derived from whether the metadata carried a server id.
      return myLicensedServers != null;
    }

    @Override
    public Set<StructureFeature> getSupportedFeatures() {
      return StructureFeature.ALL;
    }

    @Override
    public int getMaximumNumberOfUsers() {
      return myMaxUsers;
    }

    @Override
    public String getSerial() {
      return mySerial;
    }
  }

  private static String formatSerial(BigInteger serialNumber) {
    // groups the digits in threes from the end, separated by dashes: 123-456-789
    StringBuilder builder = new StringBuilder();
    builder.append(serialNumber);
    // Insertion goes from right to left, so earlier positions do not shift. For "1234567", a dash
    // goes in at 4 and then at 1, giving "1-234-567". The i > 0 bound prevents a leading dash:
    // "123456" becomes "123-456".
    for (int i = builder.length() - 3; i > 0; i -= 3) {
      builder.insert(i, '-');
    }
    return builder.toString();
  }

  /**
   * The certificate that every license must be signed by. createVendorCertificate parses these
   * bytes with CertificateUtils.getCertificateFromStream.
   */
  private static byte[] VENDOR_CERT = new byte[]{
    45, 45, 45, 45, 45, 66, 69, 71,
    73, 78, 32, 67, 69, 82, 84, 73,
    70, 73, 67, 65, 84, 69, 45, 45,
    45, 45, 45, 10, 77, 73, 73, 71,
    83, 106, 67, 67, 66, 68, 75, 103,
    65, 119, 73, 66, 65, 103, 73, 74,
    65, 78, 106, 57, 115, 100, 110, 73,
    89, 80, 43, 98, 77, 65, 48, 71,
    67, 83, 113, 71, 83, 73, 98, 51,
    68, 81, 69, 66, 66, 81, 85, 65,
    77, 72, 85, 120, 67, 122, 65, 74,
    66, 103, 78, 86, 10, 66, 65, 89,
    84, 65, 108, 74, 86, 77, 82, 107,
    119, 70, 119, 89, 68, 86, 81, 81,
    72, 69, 120, 66, 84, 89, 87, 108,
    117, 100, 67, 49, 81, 90, 88, 82,
    108, 99, 110, 78, 105, 100, 88, 74,
    110, 77, 82, 73, 119, 69, 65, 89,
    68, 86, 81, 81, 75, 69, 119, 108,
    66, 84, 69, 48, 103, 10, 86, 50,
    57, 121, 97, 51, 77, 120, 70, 68,
    65, 83, 66, 103, 78, 86, 66, 65,
    77, 84, 67, 48, 108, 110, 98, 51,
    73, 103, 85, 50, 86, 121, 90, 87,
    82, 104, 77, 83, 69, 119, 72, 119,
    89, 74, 75, 111, 90, 73, 104, 118,
    99, 78, 65, 81, 107, 66, 70, 104,
    74, 122, 89, 87, 120, 108, 10, 99,
    48, 66, 104, 98, 71, 49, 51, 98,
    51, 74, 114, 99, 121, 53, 106, 98,
    50, 48, 119, 73, 66, 99, 78, 77,
    84, 69, 119, 78, 68, 73, 121, 77,
    84, 81, 120, 77, 68, 77, 119, 87,
    104, 103, 80, 77, 106, 65, 50, 77,
    84, 65, 48, 77, 68, 107, 120, 78,
    68, 69, 119, 77, 122, 66, 97, 10,
    77, 72, 85, 120, 67, 122, 65, 74,
    66, 103, 78, 86, 66, 65, 89, 84,
    65, 108, 74, 86, 77, 82, 107, 119,
    70, 119, 89, 68, 86, 81, 81, 72,
    69, 120, 66, 84, 89, 87, 108, 117,
    100, 67, 49, 81, 90, 88, 82, 108,
    99, 110, 78, 105, 100, 88, 74, 110,
    77, 82, 73, 119, 69, 65, 89, 68,
    10, 86, 81, 81, 75, 69, 119, 108,
    66, 84, 69, 48, 103, 86, 50, 57,
    121, 97, 51, 77, 120, 70, 68, 65,
    83, 66, 103, 78, 86, 66, 65, 77,
    84, 67, 48, 108, 110, 98, 51, 73,
    103, 85, 50, 86, 121, 90, 87, 82,
    104, 77, 83, 69, 119, 72, 119, 89,
    74, 75, 111, 90, 73, 104, 118, 99,
    78, 10, 65, 81, 107, 66, 70, 104,
    74, 122, 89, 87, 120, 108, 99, 48,
    66, 104, 98, 71, 49, 51, 98, 51,
    74, 114, 99, 121, 53, 106, 98, 50,
    48, 119, 103, 103, 73, 105, 77, 65,
    48, 71, 67, 83, 113, 71, 83, 73,
    98, 51, 68, 81, 69, 66, 65, 81,
    85, 65, 65, 52, 73, 67, 68, 119,
    65, 119, 10, 103, 103, 73, 75, 65,
    111, 73, 67, 65, 81, 68, 75, 51,
    75, 85, 71, 47, 85, 84, 119, 77,
    86, 99, 80, 112, 47, 72, 121, 98,
    112, 85, 79, 97, 77, 104, 89, 78,
    86, 80, 85, 72, 68, 116, 110, 113,
    97, 90, 88, 114, 80, 108, 85, 101,
    111, 109, 110, 111, 86, 88, 109, 72,
    79, 71, 85, 10, 53, 80, 79, 116,
    57, 87, 109, 122, 101, 70, 87, 100,
    99, 101, 82, 104, 104, 68, 79, 90,
    79, 56, 83, 114, 89, 103, 68, 122,
    47, 101, 68, 70, 108, 109, 105, 98,
    76, 115, 54, 67, 103, 81, 83, 74,
    99, 102, 99, 104, 74, 86, 116, 105,
    85, 79, 114, 99, 74, 103, 68, 75,
    67, 117, 65, 43, 10, 53, 97, 43,
    101, 99, 51, 57, 89, 47, 65, 97,
    55, 102, 74, 71, 80, 102, 111, 111,
    85, 54, 100, 82, 102, 109, 57, 80,
    109, 85, 87, 90, 110, 43, 106, 114,
    48, 47, 101, 52, 69, 120, 54, 81,
    47, 102, 97, 83, 82, 81, 70, 115,
    114, 116, 116, 47, 84, 121, 47, 100,
    98, 79, 120, 110, 81, 10, 105, 67,
    108, 67, 120, 67, 117, 69, 76, 54,
    53, 85, 97, 81, 68, 98, 48, 103,
    105, 67, 90, 80, 119, 85, 73, 82,
    78, 86, 50, 107, 50, 75, 106, 73,
    75, 71, 109, 77, 120, 73, 81, 117,
    103, 87, 121, 90, 121, 97, 57, 53,
    71, 113, 113, 121, 77, 53, 54, 115,
    102, 49, 119, 49, 65, 97, 10, 80,
    82, 112, 118, 48, 57, 66, 51, 76,
    82, 50, 82, 65, 84, 87, 69, 77,
    48, 66, 119, 99, 55, 52, 67, 53,
    114, 79, 56, 78, 74, 106, 108, 100,
    84, 48, 49, 52, 119, 81, 75, 71,
    77, 90, 53, 121, 49, 73, 119, 53,
    70, 50, 118, 100, 89, 75, 72, 43,
    83, 73, 71, 103, 76, 87, 66, 10,
    81, 99, 84, 67, 65, 111, 48, 48,
    47, 83, 54, 121, 57, 110, 48, 110,
    53, 75, 72, 55, 73, 67, 90, 108,
    50, 54, 118, 83, 47, 99, 43, 90,
    89, 83, 114, 53, 104, 119, 67, 79,
    51, 113, 65, 43, 105, 71, 72, 57,
    66, 101, 72, 88, 110, 102, 120, 79,
    115, 84, 90, 105, 54, 79, 50, 103,
    10, 57, 121, 117, 68, 75, 52, 110,
    47, 101, 80, 112, 111, 107, 108, 107,
    70, 104, 98, 47, 120, 76, 118, 66,
    65, 119, 112, 56, 114, 103, 52, 104,
    101, 102, 54, 70, 67, 50, 54, 113,
    97, 89, 78, 103, 43, 65, 114, 76,
    114, 72, 72, 70, 48, 97, 69, 65,
    78, 76, 114, 70, 51, 73, 52, 118,
    98, 10, 43, 106, 90, 121, 78, 56,
    117, 105, 77, 74, 120, 72, 77, 80,
    112, 72, 83, 122, 86, 102, 57, 81,
    105, 105, 48, 110, 115, 108, 109, 71,
    56, 90, 80, 75, 106, 78, 57, 51,
    102, 101, 110, 87, 68, 74, 87, 101,
    98, 115, 119, 119, 68, 100, 90, 82,
    89, 73, 122, 57, 51, 115, 118, 76,
    48, 102, 10, 85, 102, 82, 122, 71,
    48, 67, 76, 70, 49, 75, 71, 118,
    79, 52, 77, 105, 69, 43, 97, 47,
    111, 98, 84, 117, 81, 79, 78, 118,
    104, 49, 43, 76, 116, 104, 87, 75,
    48, 78, 107, 43, 117, 51, 73, 56,
    85, 104, 76, 118, 97, 122, 112, 120,
    77, 68, 48, 97, 53, 54, 107, 85,
    76, 90, 103, 10, 119, 117, 55, 88,
    76, 90, 65, 79, 89, 66, 84, 51,
    110, 68, 119, 121, 87, 99, 49, 55,
    71, 97, 82, 119, 55, 87, 77, 74,
    121, 110, 86, 121, 51, 112, 68, 118,
    111, 72, 86, 89, 85, 65, 107, 105,
    107, 89, 65, 100, 103, 51, 49, 48,
    108, 101, 119, 57, 122, 106, 104, 118,
    105, 101, 112, 72, 10, 112, 79, 51,
    121, 86, 89, 115, 100, 52, 75, 80,
    97, 108, 101, 84, 77, 110, 113, 47,
    54, 47, 69, 50, 85, 79, 88, 56,
    54, 52, 97, 118, 53, 111, 87, 118,
    99, 88, 105, 120, 57, 69, 105, 104,
    103, 102, 116, 43, 83, 50, 51, 50,
    57, 57, 119, 73, 68, 65, 81, 65,
    66, 111, 52, 72, 97, 10, 77, 73,
    72, 88, 77, 66, 48, 71, 65, 49,
    85, 100, 68, 103, 81, 87, 66, 66,
    82, 121, 66, 68, 115, 116, 54, 116,
    84, 120, 75, 122, 74, 99, 78, 100,
    112, 74, 43, 120, 69, 72, 106, 78,
    99, 49, 115, 106, 67, 66, 112, 119,
    89, 68, 86, 82, 48, 106, 66, 73,
    71, 102, 77, 73, 71, 99, 10, 103,
    66, 82, 121, 66, 68, 115, 116, 54,
    116, 84, 120, 75, 122, 74, 99, 78,
    100, 112, 74, 43, 120, 69, 72, 106,
    78, 99, 49, 115, 113, 70, 53, 112,
    72, 99, 119, 100, 84, 69, 76, 77,
    65, 107, 71, 65, 49, 85, 69, 66,
    104, 77, 67, 85, 108, 85, 120, 71,
    84, 65, 88, 66, 103, 78, 86, 10,
    66, 65, 99, 84, 69, 70, 78, 104,
    97, 87, 53, 48, 76, 86, 66, 108,
    100, 71, 86, 121, 99, 50, 74, 49,
    99, 109, 99, 120, 69, 106, 65, 81,
    66, 103, 78, 86, 66, 65, 111, 84,
    67, 85, 70, 77, 84, 83, 66, 88,
    98, 51, 74, 114, 99, 122, 69, 85,
    77, 66, 73, 71, 65, 49, 85, 69,
    10, 65, 120, 77, 76, 83, 87, 100,
    118, 99, 105, 66, 84, 90, 88, 74,
    108, 90, 71, 69, 120, 73, 84, 65,
    102, 66, 103, 107, 113, 104, 107, 105,
    71, 57, 119, 48, 66, 67, 81, 69,
    87, 69, 110, 78, 104, 98, 71, 86,
    122, 81, 71, 70, 115, 98, 88, 100,
    118, 99, 109, 116, 122, 76, 109, 78,
    118, 10, 98, 89, 73, 74, 65, 78,
    106, 57, 115, 100, 110, 73, 89, 80,
    43, 98, 77, 65, 119, 71, 65, 49,
    85, 100, 69, 119, 81, 70, 77, 65,
    77, 66, 65, 102, 56, 119, 68, 81,
    89, 74, 75, 111, 90, 73, 104, 118,
    99, 78, 65, 81, 69, 70, 66, 81,
    65, 68, 103, 103, 73, 66, 65, 67,
    114, 83, 10, 107, 88, 90, 99, 79,
    105, 103, 104, 90, 78, 48, 103, 54,
    119, 55, 79, 114, 55, 90, 108, 110,
    66, 106, 82, 74, 84, 79, 105, 83,
    80, 75, 109, 43, 52, 105, 89, 98,
    50, 116, 112, 117, 120, 121, 105, 84,
    108, 52, 84, 85, 70, 76, 105, 89,
    79, 81, 71, 65, 57, 70, 69, 67,
    68, 102, 81, 10, 48, 103, 43, 79,
    65, 82, 48, 67, 115, 116, 103, 109,
    106, 67, 114, 47, 51, 90, 119, 84,
    111, 80, 121, 75, 119, 101, 86, 105,
    101, 48, 106, 69, 110, 111, 110, 120,
    69, 89, 111, 98, 75, 108, 84, 70,
    120, 101, 115, 47, 69, 65, 52, 47,
    84, 106, 103, 76, 98, 87, 49, 107,
    70, 118, 105, 43, 10, 103, 87, 112,
    101, 48, 98, 101, 99, 97, 82, 117,
    54, 122, 49, 78, 73, 116, 109, 116,
    79, 98, 57, 50, 48, 57, 70, 75,
    85, 49, 116, 88, 56, 47, 50, 77,
    120, 83, 69, 89, 47, 119, 68, 50,
    77, 108, 111, 53, 102, 49, 47, 97,
    89, 83, 86, 47, 50, 116, 69, 52,
    88, 67, 73, 117, 104, 10, 87, 115,
    77, 49, 54, 116, 100, 85, 118, 56,
    74, 75, 72, 54, 47, 113, 69, 77,
    120, 89, 85, 107, 89, 57, 82, 50,
    106, 78, 104, 100, 54, 79, 79, 55,
    117, 49, 98, 101, 47, 100, 119, 71,
    117, 57, 116, 89, 55, 112, 100, 50,
    110, 107, 88, 77, 57, 116, 51, 72,
    113, 87, 89, 67, 74, 122, 10, 54,
    88, 110, 114, 118, 77, 116, 81, 109,
    102, 114, 100, 120, 51, 81, 104, 78,
    113, 102, 106, 108, 69, 67, 66, 52,
    67, 79, 116, 111, 67, 109, 113, 74,
    104, 73, 113, 119, 48, 122, 117, 118,
    86, 119, 76, 117, 116, 77, 81, 88,
    101, 112, 121, 99, 108, 76, 72, 117,
    111, 86, 108, 107, 119, 107, 81, 10,
    121, 86, 48, 68, 85, 84, 50, 112,
    116, 82, 83, 113, 57, 56, 114, 80,
    53, 119, 73, 121, 104, 103, 114, 110,
    116, 51, 69, 71, 69, 66, 89, 121,
    97, 89, 105, 48, 121, 84, 56, 74,
    105, 70, 90, 107, 88, 72, 75, 85,
    97, 83, 79, 88, 119, 67, 107, 80,
    88, 55, 100, 112, 100, 82, 68, 73,
    10, 72, 97, 108, 86, 101, 122, 73,
    54, 97, 101, 74, 112, 78, 73, 101,
    120, 68, 98, 102, 65, 113, 80, 117,
    111, 83, 111, 109, 66, 89, 119, 78,
    55, 87, 47, 68, 68, 56, 99, 109,
    90, 108, 79, 48, 84, 103, 89, 110,
    50, 89, 49, 114, 83, 110, 83, 43,
    88, 103, 97, 89, 43, 120, 57, 115, 47,
    10, 104, 109, 86, 76, 86, 110, 88,
    88, 115, 84, 66, 69, 98, 119, 76,
    55, 43, 101, 69, 99, 53, 43, 52,
    86, 100, 105, 81, 117, 56, 100, 80,
    99, 86, 84, 122, 112, 104, 76, 43,
    121, 122, 83, 51, 100, 72, 51, 104,
    104, 106, 78, 122, 85, 76, 48, 71,
    76, 98, 116, 72, 50, 68, 97, 80, 107,
    10, 119, 73, 118, 55, 116, 48, 110,
    56, 106, 86, 52, 109, 117, 87, 87,
    43, 85, 56, 104, 77, 43, 76, 114,
    107, 68, 82, 77, 70, 112, 67, 75,
    98, 43, 100, 120, 53, 101, 78, 68,
    43, 70, 88, 54, 102, 107, 90, 47,
    79, 51, 53, 50, 52, 84, 106, 102,
    115, 110, 119, 69, 82, 114, 85, 115,
    120, 10, 83, 52, 103, 110, 111, 86,
    86, 50, 114, 102, 99, 76, 121, 56,
    114, 84, 80, 79, 108, 83, 67, 76,
    82, 73, 77, 116, 112, 79, 107, 78,
    97, 55, 51, 53, 98, 78, 97, 112,
    78, 100, 87, 110, 121, 50, 100, 80,
    53, 76, 53, 55, 51, 116, 51, 53,
    74, 66, 113, 118, 86, 54, 87, 79,
    57, 76, 10, 52, 113, 112, 55, 51,
    50, 116, 50, 74, 75, 121, 86, 111,
    52, 100, 88, 111, 99, 87, 72, 117,
    116, 83, 68, 86, 54, 111, 82, 84,
    120, 47, 75, 49, 69, 120, 71, 53,
    74, 57, 73, 10, 45, 45, 45, 45,
    45, 69, 78, 68, 32, 67, 69, 82,
    84, 73, 70, 73, 67, 65, 84, 69,
    45, 45, 45, 45, 45, 10};
}
