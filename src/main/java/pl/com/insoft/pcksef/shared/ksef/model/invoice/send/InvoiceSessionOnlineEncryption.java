/*
 * An encrypted symmetric key and an initialization vector, both held as text with no checks on
 * length or encoding. toString renders them as Gson JSON.
 */
package pl.com.insoft.pcksef.shared.ksef.model.invoice.send;

import java.util.ArrayList;

public class InvoiceSessionOnlineEncryption {
	private String encryptedSymmetricKey;
	private String initializationVector;

	public String getEncryptedSymmetricKey() { return encryptedSymmetricKey; }
	public void setEncryptedSymmetricKey(String encryptedSymmetricKey) { this.encryptedSymmetricKey = encryptedSymmetricKey; }
	public String getInitializationVector() { return initializationVector; }
	public void setInitializationVector(String initializationVector) { this.initializationVector = initializationVector; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
