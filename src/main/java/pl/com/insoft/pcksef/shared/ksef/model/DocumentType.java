/*
 * A pair of strings, a type and an identifier, with no checks. toString renders it as Gson JSON.
 */
package pl.com.insoft.pcksef.shared.ksef.model;

import java.util.ArrayList;

public class DocumentType {
	private String type;
	private String identifier;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getIdentifier() { return identifier; }
	public void setIdentifier(String identifier) { this.identifier = identifier; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
