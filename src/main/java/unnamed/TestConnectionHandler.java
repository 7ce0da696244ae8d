/*
 * Answers a connection test by reporting which KSeF environment the server is set for and querying
 * the KSeF service status through the session client. The result is always wrapped as a KSeF
 * exception model inside the response, even when the service is up. The service code and name in
 * that model describe the outcome. This endpoint skips the access check, passes the exchange to
 * processRequest, and ignores any body in parseBody.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionDetail;
import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionModel;
import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.KsefContentException;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class TestConnectionHandler extends EndpointHandler {
	
	ResponseMessage response;
	
	public TestConnectionHandler() {
		super();
		this.endpointName = "Endpoint: test";
	}
	
	@Override
	protected ResponseMessage handle(HttpExchange httpExchange) {
		response = null;
		
		log(Level.INFO, "Przyjecie zapytania do przetworzenia", endpointName);
		
		if ( getExpectedMethod().equals(httpExchange.getRequestMethod()) ) {
			processRequest(httpExchange);
		}
		else {
			response = wrongMethod(httpExchange);
		}
		
		return response;
	}
	
	@Override
	protected void parseBody(String body) {
	}
	
	@Override
	protected boolean checkAccess(HttpExchange httpExchange) {
		//nie sprawdzamy dostepu
		return true;
	}

	@Override
	protected void execute() {
		// tst is the log text without Polish diacritics; msg below carries the same content with
		// diacritics for the response.
		String tst = "Nawiazano polaczenie z serwerem PcKsef. Polaczenie ze srodowiskiem ";
		
		if ( isProduction() )
			tst = tst.concat("PRODUKCYJNYM");
		else
			tst = tst.concat("DEMO");
		
		tst = tst.concat(" KSeF. Adres ").concat(getAddress());
		
		log(Level.INFO, "Rozpoczecie procesu testu polaczenia", endpointName);
		log(Level.INFO, tst, endpointName);
		
		ExceptionModel err = null;
		
		String msg = "Nawiązano połączenie z serwerem PcKsef. ";
		msg += "Połączenie ze środowiskiem ";
		
		if ( isProduction() )
			msg = msg.concat("PRODUKCYJNYM");
		else
			msg = msg.concat("DEMO");
		
		msg = msg.concat(" KSeF. Adres ").concat(getAddress());
		
		ConnectionStatus status = getSessionClient().getStatus();
		
		// Any status other than 200 is a failure. An exception model supplied by the client is
		// used as is; otherwise one is built from the status code.
		if ( status.getStatus() != HttpStatus.rscPcKSeF_HTTP_OK.getCode() ) {

			err = status.getException();
			
			if ( err == null ) {
				err = new ExceptionModel();
				err.getException().setServiceCode(String.valueOf(status.getStatus()));
				
				// A 500 is reported as the service being down, with a fixed detail entry. Any
				// other non-200 code is reported as the service running, with the client's message
				// as the detail description.
				if ( status.getStatus() == HttpStatus.rscPcKSeF_HTTP_INTERNAL_SERVER_ERROR.getCode() ) {
					
					err.getException().setServiceName("Serwis KSeF nie działa");
					
					ExceptionDetail detail = new ExceptionDetail();
					detail.setExceptionCode(status.getStatus());
					detail.setExceptionDescription("Połączenie z serwisem KSeF nie zostało nawiązane");
					ArrayList<String> details = new ArrayList<String>();
					details.add("Wystąpił problem z przetworzeniem przesłanego żadania");
					detail.setDetails(details);
					
					err.getException().getExceptionDetailList().add(detail);
					
				}
				else {
					err.getException().setServiceName("Serwis KSeF działa");
					
					ExceptionDetail detail = new ExceptionDetail();
					detail.setExceptionCode(status.getStatus());
					detail.setExceptionDescription(status.getMessage());
					
					err.getException().getExceptionDetailList().add(detail);
				}
			}
				
		}
		else {
			// On 200 the model holds only the server OK code and a service name, with no detail
			// entries.
			err = new ExceptionModel();

			err.getException().setServiceCode(String.valueOf(ServerError.errServer_OK.getCode()));
			err.getException().setServiceName("Serwer KSeF działa");
		}
		
		KsefContentException content = new KsefContentException();
		content.setKsefException(err);
		
		// The response code is always the connection-test code; success and failure differ only in
		// the embedded exception model.
		response = createResponse(content, ServerError.errServer_CONNECTION_TEST, msg);
	}
	
}
