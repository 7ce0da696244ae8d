/*
 * A reference number with the end of its validity kept as unparsed text. toString gives Gson JSON
 * and leaves out null fields.
 */
package pl.com.insoft.pcksef.shared.ksef.model;

import java.util.ArrayList;

public class ReferenceModel {
	private String referenceNumber;
	private String validUntil;

	public String getReferenceNumber() { return referenceNumber; }
	public void setReferenceNumber(String referenceNumber) { this.referenceNumber = referenceNumber; }
	public String getValidUntil() { return validUntil; }
	public void setValidUntil(String validUntil) { this.validUntil = validUntil; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
