/*
 * Body of a server reply: reference number, session token, certificate data, an exception model
 * from the KSeF service and an untyped data slot. Subclasses add fields for specific replies, and
 * handlers fill only the parts they need, leaving the rest null.
 */
package pl.com.insoft.pcksef.shared.server.model.response;

import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionModel;

/**
 * Tresc odpowiedzi serwera PcKsef.
 */
public class KsefContent {

	private String referenceNumber;
	private String sessionToken;
	private ResponseMessageCertificate certificate;
	private ExceptionModel ksefException;
	/**
	 * Declared as Object so one class can carry any result; CertSessionInitHandler puts the
	 * challenge model here.
	 */
	private Object data;

	public String getReferenceNumber() { return referenceNumber; }
	public void setReferenceNumber(String referenceNumber) { this.referenceNumber = referenceNumber; }
	public String getSessionToken() { return sessionToken; }
	public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }
	public ResponseMessageCertificate getCertificate() { return certificate; }
	public void setCertificate(ResponseMessageCertificate certificate) { this.certificate = certificate; }
	public ExceptionModel getKsefException() { return ksefException; }
	public void setKsefException(ExceptionModel ksefException) { this.ksefException = ksefException; }
	/** Dane wyniku (np. status faktury, wynik zapytania). */
	public Object getData() { return data; }
	public void setData(Object data) { this.data = data; }
}
