/*
 * Amount filter of an invoice query, made of a type and from/to bounds kept as text, not numbers.
 * toString gives Gson JSON without null fields.
 */
package pl.com.insoft.pcksef.shared.client.request.query;

import java.util.ArrayList;

public class Amount {
	private String type;
	private String from;
	private String to;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }
	public String getTo() { return to; }
	public void setTo(String to) { this.to = to; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
