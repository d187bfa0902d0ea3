package com.almworks.jira.structure.services.appsupport;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Hybrid RSA and AES CTR mode encryption.
 * <p>
 * {@link #encrypt(byte[])} picks random AES and HMAC keys,
 * and returns {@code rsa(aes_key ‖ hmac_key) ‖ iv ‖ c ‖ tag}
 * where {@code ‖} is concatenation,
 * {@code aes_key} and {@code hmac_key} are a random 128-bit AES and HMAC keys,
 * {@code rsa} is RSA with OAEP padding,
 * {@code iv} is a random 16 byte IV,
 * {@code c} is AES128-CTR encryption,
 * {@code tag} is HMAC-SHA256.
 * <p>
 * {@link #decrypt(byte[])} throws {@link java.security.GeneralSecurityException} if the input MAC verification failed.
 * <p>
 * The instance is stateful and can only be used by one thread at a time.
 * It remembers the keys from the last {@code encrypt} call.
 */
public final class ClientCrypto
{
  static final int AES_KEY_LENGTH = 16; // bytes belonging to aes key: 16 -> AES-128
  static final int HMAC_KEY_LENGTH = 16; // bytes belonging to hmac key: 16 -> 128-bit
  static final int AES_IV_LENGTH = 16;

  private final RSAPublicKey myPublicKey;
  private final SecureRandom myRandom;
  private final boolean myOneTimeKey;

  private Cipher myAesCipher;
  private SecretKey myAesKey;
  private Mac myHmac;
  private SecretKey myHmacKey;

  /**
   * Use this constructor if you want to be able to decrypt only the result of the last encryption.
   */
  public ClientCrypto(RSAPublicKey publicKey, SecureRandom random) {
    this(publicKey, random, true);
  }

  ClientCrypto(RSAPublicKey publicKey, SecureRandom random, boolean oneTimeKey) {
    this.myPublicKey = publicKey;
    myRandom = random;
    myOneTimeKey = oneTimeKey;
  }

  /**
   * Synchronized because encrypt replaces the remembered keys that decrypt reads; any failure is
   * surfaced as GeneralSecurityException.
   */
  public synchronized byte[] encrypt(byte[] data) throws GeneralSecurityException {
    try {
      return encrypt0(data);
    } catch (Exception e) {
      throw CryptoUtil.rethrow(e);
    }
  }

  private byte[] encrypt0(byte[] data) throws GeneralSecurityException {
    KeyGenerator aesKG = KeyGenerator.getInstance("AES");
    // Key size is given in bits: 16 bytes * 8 = 128.
    aesKG.init(AES_KEY_LENGTH * 8, myRandom);
    myAesKey = aesKG.generateKey();
    byte[] aesIV = new byte[AES_IV_LENGTH];
    myRandom.nextBytes(aesIV);
    myAesCipher = Cipher.getInstance("AES/CTR/NoPadding");
    myAesCipher.init(Cipher.ENCRYPT_MODE, myAesKey, new IvParameterSpec(aesIV), myRandom);
    byte[] dataEnc = myAesCipher.doFinal(data);

    KeyGenerator hmacKG = KeyGenerator.getInstance("HmacSHA256");
    hmacKG.init(HMAC_KEY_LENGTH * 8, myRandom);
    myHmacKey = hmacKG.generateKey();
    myHmac = Mac.getInstance("HmacSHA256");
    myHmac.init(myHmacKey);
    // The tag covers the IV followed by the ciphertext, so changing either one makes verification
    // fail.
    myHmac.update(aesIV);
    byte[] hmacTag = myHmac.doFinal(dataEnc);

    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1padding");
    rsa.init(Cipher.ENCRYPT_MODE, myPublicKey, myRandom);
    // Both keys go into one RSA block: 16 + 16 = 32 bytes of plaintext, which must fit under the
    // OAEP limit for the public key size.
    rsa.update(myAesKey.getEncoded());
    byte[] keysEnc = rsa.doFinal(myHmacKey.getEncoded());

    return CryptoUtil.concat(keysEnc, aesIV, dataEnc, hmacTag);
  }

  /**
   * Input here is iv ‖ c ‖ tag with no RSA part; it is checked only against the keys remembered
   * from the last encrypt.
   */
  public synchronized byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
    if (myAesKey == null) throw new IllegalStateException("encrypt() first");
    // HMAC-SHA256 tags are 32 bytes, so any input under 16 + 32 = 48 bytes cannot hold both the IV
    // and the tag.
    if (encrypted.length < AES_IV_LENGTH + myHmac.getMacLength()) throw new GeneralSecurityException("Input too short");
    try {
      return decrypt0(encrypted, myHmac.getMacLength());
    } catch (Exception e) {
      throw CryptoUtil.rethrow(e);
    }
  }

  private byte[] decrypt0(byte[] encrypted, int macLen) throws GeneralSecurityException {
    myHmac.init(myHmacKey);
    // The MAC covers everything except the trailing tag and is checked before any decryption
    // happens.
    myHmac.update(encrypted, 0, encrypted.length - macLen);
    if (!CryptoUtil.endsWith(encrypted, myHmac.doFinal())) throw new GeneralSecurityException("MAC verification failed");

    myAesCipher.init(Cipher.DECRYPT_MODE, myAesKey, new IvParameterSpec(encrypted, 0, AES_IV_LENGTH));
    byte[] data = myAesCipher.doFinal(encrypted, AES_IV_LENGTH, encrypted.length - AES_IV_LENGTH - macLen);
    // In one-time mode the keys are dropped only after a successful decrypt, so a second decrypt
    // throws IllegalStateException until encrypt runs again. A failed MAC check keeps the keys.
    if (myOneTimeKey) {
      myAesCipher = null;
      myAesKey = null;
      myHmac = null;
      myHmacKey = null;
    }
    return data;
  }
}
