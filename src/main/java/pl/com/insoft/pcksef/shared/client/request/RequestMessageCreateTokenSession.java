/*
 * Request body with a token, its type and an identifier, all plain strings with no checks.
 * toString serializes it with Gson and leaves out null fields.
 */
package pl.com.insoft.pcksef.shared.client.request;

import java.util.ArrayList;

public class RequestMessageCreateTokenSession {
	private String token;
	private String type;
	private String identifier;

	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getIdentifier() { return identifier; }
	public void setIdentifier(String identifier) { this.identifier = identifier; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
