/*
 * One invoice's entry in a session listing: its position, invoice and KSeF numbers, reference,
 * hash, InvoiceStatus and a UPO download link, all kept as received.
 */
package pl.com.insoft.pcksef.shared.ksef.model;

import java.util.ArrayList;
import pl.com.insoft.pcksef.shared.ksef.model.invoice.status.InvoiceStatus;

public class SessionInvoiceModel {
	/**
	 * This is a primitive int, so it is 0 when unset and always present in the JSON, whereas null
	 * string fields are left out.
	 */
	private int ordinalNumber;
	private String invoiceNumber;
	private String ksefNumber;
	private String referenceNumber;
	private String invoiceHash;
	private InvoiceStatus status;
	private String upoDownloadUrl;

	public int getOrdinalNumber() { return ordinalNumber; }
	public void setOrdinalNumber(int ordinalNumber) { this.ordinalNumber = ordinalNumber; }
	public String getInvoiceNumber() { return invoiceNumber; }
	public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }
	public String getKsefNumber() { return ksefNumber; }
	public void setKsefNumber(String ksefNumber) { this.ksefNumber = ksefNumber; }
	public String getReferenceNumber() { return referenceNumber; }
	public void setReferenceNumber(String referenceNumber) { this.referenceNumber = referenceNumber; }
	public String getInvoiceHash() { return invoiceHash; }
	public void setInvoiceHash(String invoiceHash) { this.invoiceHash = invoiceHash; }
	public InvoiceStatus getStatus() { return status; }
	/**
	 * The given InvoiceStatus object is stored as it is, so later changes to it show through this
	 * model.
	 */
	public void setStatus(InvoiceStatus status) { this.status = status; }
	public String getUpoDownloadUrl() { return upoDownloadUrl; }
	public void setUpoDownloadUrl(String upoDownloadUrl) { this.upoDownloadUrl = upoDownloadUrl; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
