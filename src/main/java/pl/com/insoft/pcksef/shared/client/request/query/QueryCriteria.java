/*
 * Invoice query criteria, carried in RequestMessageInvoice, that Gson turns into one JSON object
 * with DateRange, Amount and BuyerIdentifier nested as sub-objects. Every field is optional and
 * nothing here checks them; by Gson's default, null fields are omitted from the JSON.
 */
package pl.com.insoft.pcksef.shared.client.request.query;

import java.util.ArrayList;

public class QueryCriteria {
	private String subjectType;
	private DateRange dateRange;
	private String ksefNumber;
	private String invoiceNumber;
	private Amount amount;
	private String sellerNip;
	private BuyerIdentifier buyerIdentifier;
	private ArrayList<String> currencyCodes;
	private String invoicingMode;
	/**
	 * This is Boolean, not boolean, so the flag can be absent: null drops it from the JSON, while
	 * false is sent.
	 */
	private Boolean isSelfInvoicing;
	private String formType;
	private ArrayList<String> invoiceTypes;
	private Boolean hasAttachment;

	public String getSubjectType() { return subjectType; }
	public void setSubjectType(String subjectType) { this.subjectType = subjectType; }
	public DateRange getDateRange() { return dateRange; }
	public void setDateRange(DateRange dateRange) { this.dateRange = dateRange; }
	public String getKsefNumber() { return ksefNumber; }
	public void setKsefNumber(String ksefNumber) { this.ksefNumber = ksefNumber; }
	public String getInvoiceNumber() { return invoiceNumber; }
	public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }
	public Amount getAmount() { return amount; }
	public void setAmount(Amount amount) { this.amount = amount; }
	public String getSellerNip() { return sellerNip; }
	public void setSellerNip(String sellerNip) { this.sellerNip = sellerNip; }
	public BuyerIdentifier getBuyerIdentifier() { return buyerIdentifier; }
	public void setBuyerIdentifier(BuyerIdentifier buyerIdentifier) { this.buyerIdentifier = buyerIdentifier; }
	/**
	 * Returns the stored list itself, so changes made through it change the criteria. It is null
	 * until set, and the same holds for invoiceTypes.
	 */
	public ArrayList<String> getCurrencyCodes() { return currencyCodes; }
	public void setCurrencyCodes(ArrayList<String> currencyCodes) { this.currencyCodes = currencyCodes; }
	public String getInvoicingMode() { return invoicingMode; }
	public void setInvoicingMode(String invoicingMode) { this.invoicingMode = invoicingMode; }
	/**
	 * Gson names JSON keys after fields, not getters, so this value appears as isSelfInvoicing.
	 */
	public Boolean getIsSelfInvoicing() { return isSelfInvoicing; }
	public void setIsSelfInvoicing(Boolean isSelfInvoicing) { this.isSelfInvoicing = isSelfInvoicing; }
	public String getFormType() { return formType; }
	public void setFormType(String formType) { this.formType = formType; }
	public ArrayList<String> getInvoiceTypes() { return invoiceTypes; }
	public void setInvoiceTypes(ArrayList<String> invoiceTypes) { this.invoiceTypes = invoiceTypes; }
	public Boolean getHasAttachment() { return hasAttachment; }
	public void setHasAttachment(Boolean hasAttachment) { this.hasAttachment = hasAttachment; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
