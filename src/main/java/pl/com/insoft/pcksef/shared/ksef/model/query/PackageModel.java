/*
 * Describes a result package: the invoice count, the total size, a truncation flag and the parts
 * it is split into, each a PackagePartModel.
 */
package pl.com.insoft.pcksef.shared.ksef.model.query;

import java.util.ArrayList;

public class PackageModel {
	private int invoiceCount;
	private long size;
	/**
	 * The accessors are isTruncated and setTruncated, while Gson works on field names, so the JSON
	 * key stays "isTruncated".
	 */
	private boolean isTruncated;
	private ArrayList<PackagePartModel> parts = new ArrayList<PackagePartModel>();

	public int getInvoiceCount() { return invoiceCount; }
	public void setInvoiceCount(int invoiceCount) { this.invoiceCount = invoiceCount; }
	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
	public boolean isTruncated() { return isTruncated; }
	public void setTruncated(boolean truncated) { this.isTruncated = truncated; }
	/**
	 * Replaces a null list on first access, so callers can iterate or add without checking.
	 */
	public ArrayList<PackagePartModel> getParts() { if (parts == null) parts = new ArrayList<PackagePartModel>(); return parts; }
	public void setParts(ArrayList<PackagePartModel> parts) { this.parts = parts; }
}
