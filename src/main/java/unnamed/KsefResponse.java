package unnamed;

import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionModel;

/** Odpowiedz KSeF: kod HTTP, tekst odpowiedzi i ewentualny blad. */
public class KsefResponse {
	protected int statusCode;
	protected String responseText = "";
	protected ExceptionModel errorResponse;

	public int getStatusCode() { return statusCode; }
	public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
	public String getResponseText() { return responseText; }
	public void setResponseText(String responseText) { this.responseText = responseText; }
	public ExceptionModel getErrorResponse() { return errorResponse; }
	public void setErrorResponse(ExceptionModel errorResponse) { this.errorResponse = errorResponse; }

	/** true dla kodow 2xx. */
	public boolean isSuccess() { return statusCode >= 200 && statusCode < 300; }

	/** Komunikat bledu: opis z ExceptionModel albo tekst odpowiedzi. */
	public String getMessage() {
		if (errorResponse != null && !errorResponse.getException().getExceptionDetailList().isEmpty())
			return errorResponse.getException().getExceptionDetailList().get(0).getExceptionDescription();
		return responseText;
	}
}
