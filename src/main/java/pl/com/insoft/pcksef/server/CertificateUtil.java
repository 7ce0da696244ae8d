/*
 * Turns PEM text into JCA objects with BouncyCastle. readCertificate yields an X509Certificate and
 * readPrivateKey a PrivateKey, each taken from the first PEM object in the string only. Both
 * methods are stateless and open their own parser, which try-with-resources closes.
 */
package pl.com.insoft.pcksef.server;

import java.io.StringReader;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/** Odczyt certyfikatu i klucza prywatnego z PEM (BouncyCastle). */
public class CertificateUtil {

	public static X509Certificate readCertificate(String pem) throws Exception {
		try (PEMParser parser = new PEMParser(new StringReader(pem))) {
			// Only the first object is read, so a PEM that starts with a key and is followed by
			// the certificate fails here. Empty or non-PEM input makes readObject return null,
			// which fails the instanceof check and gives the same IllegalArgumentException.
			Object o = parser.readObject();
			if (!(o instanceof X509CertificateHolder))
				throw new IllegalArgumentException("Brak certyfikatu w PEM");
			return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o);
		}
	}

	public static PrivateKey readPrivateKey(String pem, char[] password) throws Exception {
		try (PEMParser parser = new PEMParser(new StringReader(pem))) {
			Object o = parser.readObject();
			JcaPEMKeyConverter conv = new JcaPEMKeyConverter();
			// Four forms are tried in this order: encrypted PKCS#8, OpenSSL-style encrypted key
			// pair, plain key pair and plain PKCS#8. Only the two encrypted forms use the
			// password, so it may be null for the others.
			if (o instanceof PKCS8EncryptedPrivateKeyInfo)
				return conv.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
						new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password)));
			if (o instanceof PEMEncryptedKeyPair)
				return conv.getKeyPair(((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password))).getPrivate();
			if (o instanceof PEMKeyPair)
				return conv.getKeyPair((PEMKeyPair) o).getPrivate();
			if (o instanceof PrivateKeyInfo)
				return conv.getPrivateKey((PrivateKeyInfo) o);
			throw new IllegalArgumentException("Brak klucza prywatnego w PEM");
		}
	}
}
