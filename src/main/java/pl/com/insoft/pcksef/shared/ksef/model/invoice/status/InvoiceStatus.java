/*
 * Status block holding a numeric code, a description and detail lines; toString prints it as JSON
 * through a new Gson on each call.
 */
package pl.com.insoft.pcksef.shared.ksef.model.invoice.status;

import java.util.ArrayList;

public class InvoiceStatus {
	private int code;
	private String description;
	private ArrayList<String> details = new ArrayList<String>();

	public int getCode() { return code; }
	public void setCode(int code) { this.code = code; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	/**
	 * Recreates the list when it is null, for instance after setDetails(null), so callers can
	 * append without a null check.
	 */
	public ArrayList<String> getDetails() { if (details == null) details = new ArrayList<String>(); return details; }
	public void setDetails(ArrayList<String> details) { this.details = details; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
