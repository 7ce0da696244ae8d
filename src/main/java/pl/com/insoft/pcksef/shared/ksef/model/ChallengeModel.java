/*
 * A challenge string with its timestamp given twice, once as text and once as milliseconds.
 */
package pl.com.insoft.pcksef.shared.ksef.model;

import java.util.ArrayList;

public class ChallengeModel {
	private String challenge;
	private String timestamp;
	/**
	 * This is a primitive long, so it is 0 when unset and is always written to JSON, unlike the
	 * string fields, which are skipped when null.
	 */
	private long timestampMs;

	public String getChallenge() { return challenge; }
	public void setChallenge(String challenge) { this.challenge = challenge; }
	public String getTimestamp() { return timestamp; }
	public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
	public long getTimestampMs() { return timestampMs; }
	public void setTimestampMs(long timestampMs) { this.timestampMs = timestampMs; }

	@Override
	public String toString() { return new com.google.gson.Gson().toJson(this); }
}
