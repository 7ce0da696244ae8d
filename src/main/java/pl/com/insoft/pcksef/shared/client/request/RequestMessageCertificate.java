/*
 * Request body holding a certificate, a private key and its password as strings. toString gives
 * the Gson JSON form, and by Gson's default null fields are left out.
 */
package pl.com.insoft.pcksef.shared.client.request;

import java.util.ArrayList;

public class RequestMessageCertificate {
	private String certificate;
	private String privateKey;
	private String password;

	public String getCertificate() { return certificate; }
	public void setCertificate(String certificate) { this.certificate = certificate; }
	public String getPrivateKey() { return privateKey; }
	public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
