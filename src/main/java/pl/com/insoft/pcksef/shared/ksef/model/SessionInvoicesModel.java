/*
 * Wraps a list of SessionInvoiceModel. The list has no default, so getInvoices returns null until
 * it is set.
 */
package pl.com.insoft.pcksef.shared.ksef.model;

import java.util.ArrayList;

public class SessionInvoicesModel {
	private ArrayList<SessionInvoiceModel> invoices;

	public ArrayList<SessionInvoiceModel> getInvoices() { return invoices; }
	public void setInvoices(ArrayList<SessionInvoiceModel> invoices) { this.invoices = invoices; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
