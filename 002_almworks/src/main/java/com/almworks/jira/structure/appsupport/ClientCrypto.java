/*
 * Encrypts a payload for a server holding the RSA private key, then decrypts its reply with the
 * same fresh session keys. encrypt draws a new AES-128 key and IV, encrypts in CTR mode, tags IV
 * plus ciphertext with HMAC-SHA256 under a new key, and wraps both keys with RSA-OAEP. The keys,
 * cipher and MAC stay in fields so decrypt can verify and decrypt a reply laid out as IV,
 * ciphertext, tag. Both public methods are synchronized because they share these fields, and
 * decrypt requires an earlier encrypt.
 */
package com.almworks.jira.structure.appsupport;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class ClientCrypto {
  final static int AES_KEY_LENGTH = 128 / 8;
  final static int HMAC_KEY_LENGTH = 128 / 8;
  final static int AES_IV_LENGTH = 128 / 8;

  private final RSAPublicKey myPublicKey;
  private final SecureRandom myRandom;
  /**
   * When true, decrypt0 clears every session field after a successful decrypt, so a second decrypt
   * throws IllegalStateException until encrypt runs again.
   */
  private final boolean myOneTimeKey;

  private Cipher myAesCipher;
  private SecretKey myAesKey;
  private Mac myHmac;
  private SecretKey myHmacKey;

  public ClientCrypto(RSAPublicKey publicKey, SecureRandom random) {
    this(publicKey, random, true);
  }

  /**
   *
   * @param publicKey server's public key
   * @param random random generator
   * @param oneTimeKey destroy key material after first decrypt; disallows multiple decryption
   */
  ClientCrypto(RSAPublicKey publicKey, SecureRandom random, boolean oneTimeKey) {
    myPublicKey = publicKey;
    myRandom = random;
    myOneTimeKey = oneTimeKey;
  }

  public synchronized byte[] encrypt(byte[] data) throws GeneralSecurityException {
    try {
      return encrypt0(data);
    } catch (Exception e) {
      // Failures that are not GeneralSecurityException are unwrapped or wrapped, so callers see
      // only the declared exception type.
      throw CryptoUtil.rethrow(e);
    }
  }

  private byte[] encrypt0(byte[] data) throws GeneralSecurityException {
    // generate new AES key and IV
    {
      KeyGenerator aesKG = KeyGenerator.getInstance("AES");
      aesKG.init(AES_KEY_LENGTH * 8, myRandom);
      myAesKey = aesKG.generateKey();
    }
    byte[] aesIV = new byte[AES_IV_LENGTH];
    myRandom.nextBytes(aesIV);

    // initialize AES-128-CTR
    myAesCipher = Cipher.getInstance("AES/CTR/NoPadding");
    myAesCipher.init(Cipher.ENCRYPT_MODE, myAesKey, new IvParameterSpec(aesIV), myRandom);

    // encrypt data
    byte[] dataEnc = myAesCipher.doFinal(data);

    // generate HMAC key
    {
      KeyGenerator hmacKG = KeyGenerator.getInstance("HmacSHA256");
      hmacKG.init(HMAC_KEY_LENGTH * 8, myRandom);
      myHmacKey = hmacKG.generateKey();
    }

    // compute HMAC
    myHmac = Mac.getInstance("HmacSHA256");
    myHmac.init(myHmacKey);
    // The IV goes into the MAC before the ciphertext, so the tag covers both and a changed IV
    // fails verification.
    myHmac.update(aesIV);
    byte[] hmacTag = myHmac.doFinal(dataEnc);

    // encrypt AES and HMAC keys
    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1padding");
    rsa.init(Cipher.ENCRYPT_MODE, myPublicKey, myRandom);
    // Both key encodings go into one RSA block: 16 AES key bytes followed by 16 HMAC key bytes.
    rsa.update(myAesKey.getEncoded());
    byte[] keysEnc = rsa.doFinal(myHmacKey.getEncoded());

    // Output layout: RSA-wrapped keys, 16-byte IV, ciphertext as long as data because CTR adds no
    // padding, then the 32-byte tag.
    return CryptoUtil.concat(keysEnc, aesIV, dataEnc, hmacTag);
  }

  public synchronized byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
    if (myAesKey == null)
      throw new IllegalStateException("encrypt() first");

    // A reply must hold at least the 16-byte IV and the 32-byte tag, 48 bytes in all.
    if (encrypted.length < AES_IV_LENGTH + myHmac.getMacLength())
      throw new GeneralSecurityException("Input too short");

    try {
      return decrypt0(encrypted, myHmac.getMacLength());
    } catch (Exception e) {
      throw CryptoUtil.rethrow(e);
    }
  }

  private byte[] decrypt0(byte[] encrypted, int macLen) throws GeneralSecurityException {
    // verify hmac
    myHmac.init(myHmacKey);
    // The MAC covers everything except the trailing tag, that is, IV plus ciphertext, matching how
    // encrypt0 computed it.
    myHmac.update(encrypted, 0, encrypted.length - macLen);
    if (!CryptoUtil.endsWith(encrypted, myHmac.doFinal()))
      throw new GeneralSecurityException("MAC verification failed");

    // decrypt data
    myAesCipher.init(Cipher.DECRYPT_MODE, myAesKey, new IvParameterSpec(encrypted, 0, AES_IV_LENGTH));
    // Ciphertext sits between the IV and the tag; for a 60-byte reply that is 60 - 16 - 32 = 12
    // bytes.
    byte[] data = myAesCipher.doFinal(encrypted, AES_IV_LENGTH, encrypted.length - AES_IV_LENGTH - macLen);

    if (myOneTimeKey) {
      myAesCipher = null;
      myAesKey = null;
      myHmac = null;
      myHmacKey = null;
    }
    return data;
  }


}
