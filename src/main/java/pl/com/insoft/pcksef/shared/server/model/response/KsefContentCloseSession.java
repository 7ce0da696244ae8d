/*
 * Reply body for closing a session, adding a flag that tells whether the session ended.
 */
package pl.com.insoft.pcksef.shared.server.model.response;

public class KsefContentCloseSession extends KsefContent {

	private boolean sessionClosed;

	public boolean isSessionClosed() { return sessionClosed; }
	public void setSessionClosed(boolean sessionClosed) { this.sessionClosed = sessionClosed; }
}
