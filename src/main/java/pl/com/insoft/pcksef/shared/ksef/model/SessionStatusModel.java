/*
 * Session status with invoice totals: overall, successful and failed counts alongside an
 * InvoiceStatus.
 */
package pl.com.insoft.pcksef.shared.ksef.model;

import java.util.ArrayList;
import pl.com.insoft.pcksef.shared.ksef.model.invoice.status.InvoiceStatus;

public class SessionStatusModel {
	private InvoiceStatus status;
	/**
	 * The counts are primitive ints, so an absent count reads as 0 and cannot be told apart from a
	 * real zero. Nothing here checks that the successful and failed counts add up to the total.
	 */
	private int invoiceCount;
	private int successfulInvoiceCount;
	private int failedInvoiceCount;

	public InvoiceStatus getStatus() { return status; }
	public void setStatus(InvoiceStatus status) { this.status = status; }
	public int getInvoiceCount() { return invoiceCount; }
	public void setInvoiceCount(int invoiceCount) { this.invoiceCount = invoiceCount; }
	public int getSuccessfulInvoiceCount() { return successfulInvoiceCount; }
	public void setSuccessfulInvoiceCount(int successfulInvoiceCount) { this.successfulInvoiceCount = successfulInvoiceCount; }
	public int getFailedInvoiceCount() { return failedInvoiceCount; }
	public void setFailedInvoiceCount(int failedInvoiceCount) { this.failedInvoiceCount = failedInvoiceCount; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
