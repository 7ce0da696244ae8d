/*
 * Encrypts data for KSeF. A caller first sets the KSeF certificate, then calls encryptKey with its
 * own AES key and vector; the RSA-encrypted key and the vector are stored in base64 and handed out
 * by getEncryption. encrypt and decrypt do the AES part with the key and vector passed in, apart
 * from the stored state. Failures in these methods return null or false rather than throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import pl.com.insoft.pcksef.shared.ksef.model.context.session.PublicKeyCertificate;
import pl.com.insoft.pcksef.shared.ksef.model.invoice.send.InvoiceSessionOnlineEncryption;

/**
 * Szyfrowanie dla KSeF: klucz AES-256 szyfrowany RSA-OAEP (SHA-256) kluczem publicznym KSeF,
 * dane szyfrowane AES/CBC/PKCS5Padding.
 */
public class CryptoUtil {
	private PublicKey publicKey;
	private String encryptedKey;
	private String initializationVector;

	/**
	 * Returns a new object on each call, so the stored key and vector belong to that caller alone.
	 */
	public static CryptoUtil getInstance() {
		return new CryptoUtil();
	}

	/**
	 * A null certificate clears the key, so later encryptRsa calls return null.
	 */
	public void setCertificate(PublicKeyCertificate certificate) {
		publicKey = certificate == null ? null : readPublicKey(certificate.getCertificate());
	}

	public void setCertificate(String certificateBase64) {
		publicKey = readPublicKey(certificateBase64);
	}

	/**
	 * Decodes base64 DER, reads it as X.509 and returns its public key; bad base64 or data that is
	 * not a certificate gives null.
	 */
	public static PublicKey readPublicKey(String certificateBase64) {
		if (certificateBase64 == null)
			return null;
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificateBase64)));
			return cert.getPublicKey();
		} catch (Exception e) {
			return null;
		}
	}

	/** Szyfruje RSA-OAEP-SHA256 kluczem z certyfikatu; null przy bledzie. */
	public byte[] encryptRsa(byte[] data) {
		if (publicKey == null)
			return null;
		try {
			// OAEP uses SHA-256 both as the digest and in MGF1, set explicitly through
			// OAEPParameterSpec.
			Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
			c.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			return c.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	/** Szyfruje klucz sesji; wynik w getEncryptedKey() i getInitializationVector() (base64). */
	public boolean encryptKey(byte[] key, byte[] iv) {
		byte[] enc = encryptRsa(key);
		if (enc == null || iv == null)
			return false;
		encryptedKey = toBase64(enc);
		initializationVector = toBase64(iv);
		return true;
	}

	public String getEncryptedKey() { return encryptedKey; }

	public String getInitializationVector() { return initializationVector; }

	/** Zaszyfrowany klucz i wektor z encryptKey, do body sesji i zapytan KSeF. */
	public InvoiceSessionOnlineEncryption getEncryption() {
		InvoiceSessionOnlineEncryption encryption = new InvoiceSessionOnlineEncryption();
		encryption.setEncryptedSymmetricKey(encryptedKey);
		encryption.setInitializationVector(initializationVector);
		return encryption;
	}

	public byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
		return aes(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	public byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
		return aes(Cipher.DECRYPT_MODE, data, key, iv);
	}

	/**
	 * Null data, key or vector gives null. The key must be 16, 24 or 32 bytes and the vector 16,
	 * otherwise init throws and null is returned. PKCS5 padding always adds bytes when encrypting:
	 * 20 bytes become 32, and 32 become 48.
	 */
	private static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) {
		if (data == null || key == null || iv == null)
			return null;
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	public static String toBase64(byte[] data) {
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	/** SHA-256 w base64. */
	public static String sha256Base64(byte[] data) {
		try {
			return toBase64(java.security.MessageDigest.getInstance("SHA-256").digest(data));
		} catch (Exception e) {
			return null;
		}
	}
}
