/*
 * Reads a vendor-signed X.509 license certificate from the application properties, checks its
 * signature against the vendor certificate and turns its metadata into an immutable CertLicense.
 * That result is cached under one fixed key, so the properties are read and decoded only when the
 * cache is empty or invalidated. Installing a license rewraps the pasted text with canonical
 * certificate markers, decodes it, optionally validates it, stores it and then clears the cache.
 * The plugin's build date, read once from its OSGi manifest, serves as the release date that
 * extraChecks compares against the license's maintenance period. Loading failures yield disabled
 * license data rather than exceptions.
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
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.BAD_CUSTOMER_ID;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.BAD_PRODUCT_ID;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.INVALID_DATE;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.INVALID_NUMBER;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.INVALID_PRODUCT;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.LICENSE_CERTIFICATE_ERROR;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.NOT_SIGNED;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.NO_LICENSE;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.NO_METADATA;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.NO_RELEASE_DATE;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.REVOKED_LICENSE;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.UNSUPPORTED_VERSION;
import static com.almworks.jira.structure.api.extension.license.StructureLicenseError.VENDOR_CERTIFICATE_ERROR;
import static com.almworks.jira.structure.api.util.StructureUtil.nn;
import static com.almworks.structure.commons.license.CertificateManager.getCertificateFromString;
import static com.almworks.structure.commons.license.CertificateManager.getCertificateSubjectDN;
import static com.almworks.structure.commons.license.CertificateManager.isCertificateSigned;
import static com.almworks.structure.commons.license.LicenseUtil.isMaintenanceExpired;

/**
 * Provides license data decoded from a vendor-signed certificate stored in the application properties,
 * caching the decoded result.
 */
public class VendorLicenseDataProvider implements LicenseDataProvider {
  private static final Logger logger = LoggerFactory.getLogger(StructureLicenseManager.class);

  /**
   * Canonical markers that normalizeLicenseText puts around every certificate body it returns.
   */
  private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
  private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

  /**
   * Any number of dashes, including none, may precede BEGIN or follow END, so pasted text with
   * clipped dashes still matches.
   */
  private static final Pattern BEGIN_CERTIFICATE_P = Pattern.compile("-*BEGIN CERTIFICATE-----");
  private static final Pattern END_CERTIFICATE_P = Pattern.compile("-----END CERTIFICATE-*");

  /**
   * Build date with seconds and a numeric offset written without a colon, as required by pattern
   * letter Z.
   */
  private static final DateTimeFormatter BUILD_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
  /**
   * Format of the maintenance date in metadata; it parses to midnight in the JVM default time
   * zone.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  private final ApplicationProperties myApplicationProperties;
  private final JiraLicenseManager myJiraLicenseManager;
  private final CertificateManager myCertificateManager;
  private final AppSupportStoreReader myAppSupportStoreReader;
  private final PluginAccessor myPluginAccessor;
  private final LicenseTimeEnv myTimeEnv;
  /**
   * Holds at most one entry, under the key "*", filled by loadLicenseData.
   */
  private final Cache<String, LicenseData> myLicenseCache;

  /**
   * Product id this provider serves; a license whose metadata names another product fails
   * extraChecks.
   */
  private final long myLongProductId;
  @NotNull private final String myLicenseKey;
  @NotNull private final String myPluginKey;
  /**
   * Epoch milliseconds, fixed at construction.
   */
  private final long myReleaseDate;

  public VendorLicenseDataProvider(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager,
                                   AppSupportStoreReader appSupportStoreReader, PluginAccessor pluginAccessor, LicenseTimeEnv timeEnv, SyncToolsFactory syncToolsFactory,
                                   long longProductId, @NotNull String licenseKey, @NotNull String pluginKey) {
    myApplicationProperties = applicationProperties;
    myJiraLicenseManager = jiraLicenseManager;
    myCertificateManager = certificateManager;
    myAppSupportStoreReader = appSupportStoreReader;
    myPluginAccessor = pluginAccessor;
    myTimeEnv = timeEnv;
    myLongProductId = longProductId;
    myLicenseKey = licenseKey;
    myPluginKey = pluginKey;
    // Must run after myPluginAccessor and myPluginKey are assigned, because
    // getReleaseDateFromManifest reads both.
    myReleaseDate = getReleaseDateFromManifest();
    // The cache name is built from the product id; the loader is only invoked when get finds no
    // entry.
    myLicenseCache = syncToolsFactory.getNonExpiringCache("license." + longProductId, this::loadLicenseData);
  }

   /**
    * Protected so a subclass can supply the date. The current time is returned whenever the plugin
    * is missing, is not OSGi, lacks the header, has an unparseable date or throws, so this
    * normally returns a positive value.
    */
   protected long getReleaseDateFromManifest() {
    try {
      Plugin plugin = myPluginAccessor.getPlugin(myPluginKey);
      if (plugin != null) {
        Bundle pluginBundle = getPluginBundle(plugin);
        if (pluginBundle != null) {
          Object value = pluginBundle.getHeaders().get("Atlassian-Build-Date");
          if (value != null) {
            OffsetDateTime buildDate = fromPluginString(value.toString());
            if (buildDate != null) {
              return buildDate.toInstant().toEpochMilli();
            }
          }
        }
      }
    } catch (Exception | LinkageError e) {
      logger.warn("Error getting build date", e);
    }
    return Instant.now().toEpochMilli();
  }


  /**
   * Returns null instead of throwing so the caller can fall back to the current time.
   */
  @Nullable
  static OffsetDateTime fromPluginString(String date) {
    try {
      return OffsetDateTime.parse(date, BUILD_DATE_FORMAT);
    } catch (IllegalArgumentException | DateTimeParseException e) {
      return null;
    }
  }
  @Nullable
  private static Bundle getPluginBundle(Plugin plugin) {
    // Only OSGi plugins expose a bundle whose manifest headers can be read.
    if (plugin instanceof OsgiPlugin) {
      return ((OsgiPlugin) plugin).getBundle();
    } else {
      return null;
    }
  }

  @NotNull
  @Override
  public LicenseData getLicenseData() {
    try {
      return myLicenseCache.get("*"); // we use a single key and load everything in loadLicenseData()
    } catch (Cache.LoadException e) {
      logger.warn("Error loading license state for product " + myLongProductId, e);
      // A loader failure is logged and degraded to disabled data, so callers never see the
      // exception.
      return LicenseData.DISABLED;
    }
  }

  public long getReleaseDate() {
      return myReleaseDate;
  }

    @NotNull
  private LicenseData loadLicenseData(String key) {
    // Only the single key "*" is ever requested by getLicenseData.
    assert "*".equals(key) : key;
    String license = StructureUtil.getLongProperty(myApplicationProperties, myLicenseKey);
    // An empty property means no license is installed, as after uninstallLicense.
    if (license.length() > 0) {
      try {
        // Only decoding happens here; validate and extraChecks are not called, so the cached data
        // may describe an expired or revoked license.
        return decodeLicense(license);
      } catch (LicenseException e) {
        logger.warn("structure license is invalid: " + e);
        // Keeps the specific error so the disabled state can report why decoding failed.
        return new LicenseData.Disabled(e.getError());
      }
    } else {
      return LicenseData.DISABLED;
    }
  }

  public void installLicense(String licenseText, boolean skipValidation) throws LicenseException {
    // Normalized text is what gets decoded and stored, so later loads decode the same string.
    licenseText = normalizeLicenseText(licenseText);
    LicenseDataImpl license = decodeLicense(licenseText);
    if (!skipValidation) {
      license.validate();
    }

    // Stored only after decoding and validation succeed, so a rejected license leaves the current
    // one in place.
    StructureUtil.setLongProperty(myApplicationProperties, myLicenseKey, licenseText);
    // Forces the next getLicenseData to reload and decode the newly stored text.
    myLicenseCache.invalidateAll();
  }

  public void uninstallLicense() {
    // An empty string is read back by loadLicenseData as no license, giving DISABLED.
    StructureUtil.setLongProperty(myApplicationProperties, myLicenseKey, "");
    myLicenseCache.invalidateAll();
  }

  /**
   * Null or empty input is returned unchanged and decodeLicense then reports NO_LICENSE. Text
   * before the begin marker and after the end marker is dropped, and spaces are removed, though
   * newlines and tabs are kept. Example: "BEGIN CERTIFICATE-----\nAB CD\n-----END CERTIFICATE---"
   * becomes "\nAB CD\n", then "\nABCD\n", and is returned as "-----BEGIN
   * CERTIFICATE-----\nABCD\n-----END CERTIFICATE-----".
   */
  private String normalizeLicenseText(String licenseText) {
    if (licenseText == null || licenseText.length() == 0)
      return licenseText;

    licenseText = licenseText.trim();
    Matcher bm = BEGIN_CERTIFICATE_P.matcher(licenseText);
    // Cutting at the match end drops the begin marker together with anything in front of it.
    if (bm.find()) {
      licenseText = licenseText.substring(bm.end());
    } else {
      // no begin marker; start the body on a new line
      licenseText = "\n" + licenseText;
    }
    Matcher em = END_CERTIFICATE_P.matcher(licenseText);
    if (em.find()) {
      licenseText = licenseText.substring(0, em.start());
    } else {
      // no end marker; end the body with a new line
      licenseText = licenseText + "\n";
    }
    // Bare input such as "ABCD" has become "\nABCD\n" by here, so the body always sits on its own
    // lines between the markers.
    return BEGIN_CERTIFICATE + licenseText.replace(" ", "") + END_CERTIFICATE;
  }

  /**
   * Checks run in order: empty text, vendor certificate availability, parsing, vendor signature,
   * non-empty metadata; the CertLicense constructor then adds its own field checks.
   */
  private LicenseDataImpl decodeLicense(String license) throws LicenseException {
    if (license == null || license.length() == 0)
      throw new LicenseException(NO_LICENSE);

    X509Certificate vendorCert;
    try {
      vendorCert = myCertificateManager.getVendorCertificate();
    } catch (CertificateException e) {
      // Logged as an error because no license at all can be verified without the vendor
      // certificate.
      logger.error("cannot initialize structure licensing (VCE)");
      throw new LicenseException(VENDOR_CERTIFICATE_ERROR, e);
    }

    try {
      X509Certificate cert = getCertificateFromString(license);
      if (!isCertificateSigned(cert, vendorCert))
        throw new LicenseException(NOT_SIGNED);

      Map<String, String> metadata = MetadataMapFactory.parseCertificate(cert);
      if (metadata == null || metadata.isEmpty())
        throw new LicenseException(NO_METADATA);

      return new CertLicense(cert, metadata);
    } catch (CertificateException e) {
      throw new LicenseException(LICENSE_CERTIFICATE_ERROR, e);
    }
  }

  /**
   * A missing date yields 0 rather than an error; any parse failure becomes INVALID_DATE.
   */
  private long toDate(String dateString) throws LicenseException {
    if (dateString == null || dateString.length() == 0)
      return 0;
    try {
      Date date = DATE_FORMAT.parse(dateString);
      return date == null ? 0 : date.getTime();
    } catch (Exception e) {
      throw new LicenseException(INVALID_DATE);
    }
  }

  /**
   * A missing value yields 0; non-digits or values beyond int range, such as "3000000000", become
   * INVALID_NUMBER.
   */
  private int toInt(String value) throws LicenseException {
    if (value == null || value.length() == 0)
      return 0;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new LicenseException(INVALID_NUMBER);
    }
  }

  /**
   * Makes the next getLicenseData reread the stored property.
   */
  void clearCaches() {
    myLicenseCache.invalidateAll();
  }

  /**
   * Snapshot of the license fields, all derived once in the constructor; a malformed field aborts
   * construction with a LicenseException.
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
      super(VendorLicenseDataProvider.this.myTimeEnv, VendorLicenseDataProvider.this.myJiraLicenseManager);
      myCertificate = certificate;
      myMetadata = metadata;
      myLicensee = getCertificateSubjectCN(certificate);
      Date date = certificate.getNotAfter();
      // A certificate without notAfter yields expiration 0.
      myExpirationDate = date == null ? 0 : date.getTime();
      myMaintenanceExpiration = toDate(metadata.get("vndMaintainedUntil"));
      myMaxUsers = toInt(metadata.get(Metadata.APP_LICENSED_USERS.key));
      String serverId = metadata.get(Metadata.APP_SERVER_ID.key);
      // Without a server id the list stays null, which makes isServerLocked false.
      myLicensedServers = serverId == null ? null : Collections.singleton(serverId);
      myProductId = toInt(metadata.get(Metadata.VENDOR_PRODUCT_ID.key));
      // A missing id parses to 0, so an absent or non-positive product id is rejected here.
      if (myProductId <= 0)
        throw new LicenseException(BAD_PRODUCT_ID);

      BigInteger serialNumber = certificate.getSerialNumber();
      // A zero serial cannot identify a customer and is rejected.
      if (serialNumber == null || serialNumber.compareTo(BigInteger.ZERO) == 0)
        throw new LicenseException(BAD_CUSTOMER_ID);

      // longValue keeps only the low 64 bits, so for very large serials this number may differ
      // from the full digits in mySerial.
      mySerialNumber = serialNumber.longValue();
      mySerial = formatSerial(serialNumber);

      String licenseType = metadata.get(Metadata.APP_LICENSE_TYPE.key);
      // Anything other than "evaluation" in any case, including a missing value, counts as
      // commercial.
      myLicenseType = "evaluation".equalsIgnoreCase(licenseType) ? StructureLicenseType.EVALUATION : StructureLicenseType.COMMERCIAL;

      String dc = metadata.get(Metadata.DATA_CENTER.key);

      // Missing flag gives LEGACY; "true" in any case gives DATA_CENTER; any other value gives
      // SERVER.
      myHostingType = dc == null ? StructureLicenseHosting.LEGACY : Boolean.parseBoolean(dc) ? StructureLicenseHosting.DATA_CENTER : StructureLicenseHosting.SERVER;
    }

    // extracts the CN value from the subject DN, handling quoted values with backslash escapes
    private String getCertificateSubjectCN(X509Certificate cert) {
      String dn = getCertificateSubjectDN(cert);
      int dlen = dn.length();
      int k = dn.indexOf("CN=");
      if (k < 0)
        return "?";
      // Skip past "CN="; a missing CN or one with nothing after it yields "?".
      k += 3;
      if (k >= dlen)
        return "?";

      // Quoted value: a backslash makes the next character literal and an unescaped quote ends it,
      // so CN="a\"b" yields a"b; an unterminated quote takes the rest of the DN.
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
          } else {
            b.append(c);
          }
        }
        // A trailing lone backslash leaves its escape pending, which is flagged in the returned
        // name.
        if (esc)
          b.append(" (??)");
        return b.toString();
      } else {
        // Unquoted value ends at the next comma, so "CN=Foo, O=Bar" yields "Foo".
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

    /**
     * Checks run in order: product match, revocation, known release date, then maintenance
     * compared with the release date; the first failure decides the error.
     */
    @Override
    public void extraChecks() throws LicenseException {

      // The int product id is widened to long for this comparison.
      if (myProductId != myLongProductId)
        throw new LicenseException(INVALID_PRODUCT);

      // Revocation is looked up by the dash-formatted serial, not the raw number.
      if (myAppSupportStoreReader.isLicenseBlocked(mySerial))
        throw new LicenseException(REVOKED_LICENSE);

      // Reachable only if an override of getReleaseDateFromManifest returns a non-positive value.
      if (myReleaseDate <= 0)
        throw new LicenseException(NO_RELEASE_DATE);

      // Rejects this build when, by LicenseUtil, maintenance expired relative to the release date.
      if (isMaintenanceExpired(this, myReleaseDate))
        throw new LicenseException(UNSUPPORTED_VERSION);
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
      return nn(myLicensee);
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
      // Server-locked exactly when the metadata carried a server id.
      return myLicensedServers != null;
    }

    @Override
    public int getMaximumNumberOfUsers() {
      return myMaxUsers;
    }

  @Override
  @Nullable
  public String getSerial() {
    return mySerial;
  }

  @Override
    public long getSerialNumber() {
      return mySerialNumber;
    }

    @Override
    @NotNull
    public StructureLicenseHosting getLicenseHosting() {
      return myHostingType;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CertLicense that = (CertLicense) o;
      // Equality uses decoded fields only, not the certificate or the raw metadata map; hashCode
      // uses the same fields.
      return myExpirationDate == that.myExpirationDate &&
          myMaintenanceExpiration == that.myMaintenanceExpiration &&
          myMaxUsers == that.myMaxUsers &&
          myProductId == that.myProductId &&
          mySerialNumber == that.mySerialNumber &&
          Objects.equals(myLicensee, that.myLicensee) &&
          Objects.equals(myLicensedServers, that.myLicensedServers) &&
          Objects.equals(mySerial, that.mySerial) &&
          myLicenseType == that.myLicenseType &&
          myHostingType == that.myHostingType;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myExpirationDate, myMaintenanceExpiration, myMaxUsers, myProductId, mySerialNumber, myLicensee, myLicensedServers, mySerial, myLicenseType, myHostingType);
    }
  }

  // groups the decimal digits by three from the right, separated with dashes
  private static String formatSerial(BigInteger serialNumber)
  {
    StringBuilder r = new StringBuilder();
    r.append(serialNumber);
    // Inserting from the right keeps positions to the left valid. Example: 1234567 gets a dash at
    // index 4 giving "1234-567", then at index 1 giving "1-234-567"; the loop stops at 0, so no
    // leading dash appears.
    for (int i = r.length() - 3; i > 0; i -= 3) {
      r.insert(i, '-');
    }
    return r.toString();
  }

}
