/*
 * One part of a package: its ordinal number and name, the method and url it is fetched with, its
 * size and hash before and after encryption, and an expiration date. Gson fills it, and toString
 * writes it back as JSON.
 */
package pl.com.insoft.pcksef.shared.ksef.model.query;

import java.util.ArrayList;

public class PackagePartModel {
	/**
	 * Order number of the part, carried in the data itself besides its position in the
	 * PackageModel list.
	 */
	private int ordinalNumber;
	private String partName;
	private String method;
	private String url;
	private long partSize;
	private String partHash;
	private long encryptedPartSize;
	private String encryptedPartHash;
	/**
	 * Kept as the raw string from the data; nothing here parses it, so callers convert it
	 * themselves.
	 */
	private String expirationDate;

	public int getOrdinalNumber() { return ordinalNumber; }
	public void setOrdinalNumber(int ordinalNumber) { this.ordinalNumber = ordinalNumber; }
	public String getPartName() { return partName; }
	public void setPartName(String partName) { this.partName = partName; }
	public String getMethod() { return method; }
	public void setMethod(String method) { this.method = method; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public long getPartSize() { return partSize; }
	public void setPartSize(long partSize) { this.partSize = partSize; }
	public String getPartHash() { return partHash; }
	public void setPartHash(String partHash) { this.partHash = partHash; }
	public long getEncryptedPartSize() { return encryptedPartSize; }
	public void setEncryptedPartSize(long encryptedPartSize) { this.encryptedPartSize = encryptedPartSize; }
	public String getEncryptedPartHash() { return encryptedPartHash; }
	public void setEncryptedPartHash(String encryptedPartHash) { this.encryptedPartHash = encryptedPartHash; }
	public String getExpirationDate() { return expirationDate; }
	public void setExpirationDate(String expirationDate) { this.expirationDate = expirationDate; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
