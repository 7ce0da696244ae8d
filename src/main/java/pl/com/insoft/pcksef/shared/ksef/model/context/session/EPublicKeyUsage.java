/*
 * Each constant carries its wire text: getValue gives KsefTokenEncryption, while name() would give
 * KSeF_Token_Encryption.
 */
package pl.com.insoft.pcksef.shared.ksef.model.context.session;

/** Przeznaczenie klucza publicznego KSeF. */
public enum EPublicKeyUsage {
	KSeF_Token_Encryption("KsefTokenEncryption"),
	Symmetric_Key_Encryption("SymmetricKeyEncryption");

	private final String value;

	EPublicKeyUsage(String value) { this.value = value; }

	public String getValue() { return value; }
}
