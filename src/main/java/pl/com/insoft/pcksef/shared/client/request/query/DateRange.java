/*
 * Date filter of an invoice query, made of a dateType plus from and to bounds, all unparsed
 * strings. toString gives Gson JSON without null fields.
 */
package pl.com.insoft.pcksef.shared.client.request.query;

import java.util.ArrayList;

public class DateRange {
	private String dateType;
	private String from;
	private String to;

	public String getDateType() { return dateType; }
	public void setDateType(String dateType) { this.dateType = dateType; }
	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }
	public String getTo() { return to; }
	public void setTo(String to) { this.to = to; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
