/*
 * Pairs the status of an export with its package description, as read from the reply to the export
 * status request.
 */
package pl.com.insoft.pcksef.shared.ksef.model.query;

import com.google.gson.annotations.SerializedName;

import pl.com.insoft.pcksef.shared.ksef.model.invoice.status.InvoiceStatus;

/** Odpowiedz GET /invoices/exports/{ref}. */
public class QueryBatchStatusModel {
	private InvoiceStatus status;
	/**
	 * "package" is a Java keyword, so the field has another name and this annotation keeps the
	 * JSON key.
	 */
	@SerializedName("package")
	private PackageModel invoicePackage;

	public InvoiceStatus getStatus() { return status; }
	public void setStatus(InvoiceStatus status) { this.status = status; }
	public PackageModel getInvoicePackage() { return invoicePackage; }
	public void setInvoicePackage(PackageModel invoicePackage) { this.invoicePackage = invoicePackage; }
}
