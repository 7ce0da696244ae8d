/*
 * Request body for calls made within a session. Which fields are filled depends on the call: one
 * object can carry a single invoice, a list of invoices or query criteria.
 */
package pl.com.insoft.pcksef.shared.client.request;

import java.util.List;

import pl.com.insoft.pcksef.shared.client.request.query.QueryCriteria;

/** Body zapytan w sesji: token sesji oraz numery, faktury (XML) albo kryteria zapytania. */
public class RequestMessageInvoice {
	private RequestMessageAuthToken authToken;
	private String referenceNumber;
	private String invoiceReferenceNumber;
	private String ksefNumber;
	private String invoice;
	private List<String> invoices;
	private QueryCriteria criteria;

	/**
	 * There are no setters and no constructor with arguments, so nothing in this class fills the
	 * fields; any field the body lacks stays null.
	 */
	public RequestMessageAuthToken getAuthToken() { return authToken; }
	public String getReferenceNumber() { return referenceNumber; }
	public String getInvoiceReferenceNumber() { return invoiceReferenceNumber; }
	public String getKsefNumber() { return ksefNumber; }
	public String getInvoice() { return invoice; }
	public List<String> getInvoices() { return invoices; }
	public QueryCriteria getCriteria() { return criteria; }
}
