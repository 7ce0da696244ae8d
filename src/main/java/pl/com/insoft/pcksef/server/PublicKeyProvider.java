/*
 * Passes a request for a KSeF public key certificate straight to CertificateStore, with no caching
 * or checks here; the usage and the production flag are handed on unchanged.
 */
package pl.com.insoft.pcksef.server;

import pl.com.insoft.pcksef.shared.ksef.model.context.session.EPublicKeyUsage;
import pl.com.insoft.pcksef.shared.ksef.model.context.session.PublicKeyCertificate;
import unnamed.CertificateStore;

/** Certyfikaty kluczy publicznych KSeF (przez CertificateStore). */
public class PublicKeyProvider {
	private final CertificateStore store;

	public PublicKeyProvider(CertificateStore store) {
		this.store = store;
	}

	public PublicKeyCertificate getCertificate(EPublicKeyUsage usage, boolean production) {
		return store.getCertificate(usage, production);
	}
}
