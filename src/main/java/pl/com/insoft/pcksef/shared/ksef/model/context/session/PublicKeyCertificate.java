/*
 * A KSeF public key certificate held as text, with its validity bounds as unparsed strings and the
 * usages it serves.
 */
package pl.com.insoft.pcksef.shared.ksef.model.context.session;

import java.util.ArrayList;

public class PublicKeyCertificate {
	private String certificate;
	private String validFrom;
	private String validTo;
	/**
	 * usage holds plain strings, which can be compared with EPublicKeyUsage.getValue(), rather
	 * than enum constants. It is null until set.
	 */
	private ArrayList<String> usage;

	public String getCertificate() { return certificate; }
	public void setCertificate(String certificate) { this.certificate = certificate; }
	public String getValidFrom() { return validFrom; }
	public void setValidFrom(String validFrom) { this.validFrom = validFrom; }
	public String getValidTo() { return validTo; }
	public void setValidTo(String validTo) { this.validTo = validTo; }
	public ArrayList<String> getUsage() { return usage; }
	public void setUsage(ArrayList<String> usage) { this.usage = usage; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
