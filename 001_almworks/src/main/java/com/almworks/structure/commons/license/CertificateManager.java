package com.almworks.structure.commons.license;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.jetbrains.annotations.NotNull;

/**
 * X.509 certificates of vendor licences: a licence is a certificate that the vendor's certificate
 * signed.
 */
public class CertificateManager {
  /**
   * The vendor's own certificate, which licences must be signed with. None is shipped in the
   * parts of this build, so every vendor licence is refused (VENDOR_CERTIFICATE_ERROR).
   */
  @NotNull
  public X509Certificate getVendorCertificate() throws CertificateException {
    throw new CertificateException("vendor certificate is not available");
  }

  /**
   * Reads a certificate in PEM (or bare DER) form.
   */
  @NotNull
  public static X509Certificate getCertificateFromString(String certificate) throws CertificateException {
    // Every Java platform must support an X.509 factory, so this lookup does not fail in practice.
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    // Surrounding whitespace is trimmed first; characters outside US-ASCII become '?' and make the
    // parse fail.
    return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate.trim().getBytes(StandardCharsets.US_ASCII)));
  }

  /**
   * Whether the certificate carries a valid signature made with the signer's key.
   */
  public static boolean isCertificateSigned(X509Certificate certificate, X509Certificate signer) {
    try {
      // Only the signature is checked; validity dates are not, since checkValidity is never
      // called.
      certificate.verify(signer.getPublicKey());
      return true;
    } catch (GeneralSecurityException e) {
      // Every GeneralSecurityException from verify, such as a bad key, signature or algorithm,
      // counts as not signed.
      return false;
    }
  }

  public static String getCertificateSubjectDN(X509Certificate certificate) {
    // The name comes in RFC 2253 form, e.g. "CN=Name,O=Org".
    return certificate.getSubjectX500Principal().getName();
  }
}
