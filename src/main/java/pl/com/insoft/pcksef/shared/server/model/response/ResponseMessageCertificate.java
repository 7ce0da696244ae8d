/*
 * Certificate part of a reply: a private key as text and whether the certificate was found valid.
 */
package pl.com.insoft.pcksef.shared.server.model.response;

public class ResponseMessageCertificate {

	private String privateKey;
	private boolean valid;

	public String getPrivateKey() { return privateKey; }
	public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }
	public boolean isValid() { return valid; }
	public void setValid(boolean valid) { this.valid = valid; }
}
