/*
 * Buyer identifier in an invoice query, held as a type and value pair of strings. toString gives
 * its Gson JSON.
 */
package pl.com.insoft.pcksef.shared.client.request.query;

import java.util.ArrayList;

public class BuyerIdentifier {
	private String type;
	private String value;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
