/*
 * Creates endpoint handlers from an EndpointType. The factory keeps the server settings, service
 * locator, session context, certificate store and client config given at construction.
 * createHandler hands these same instances to every handler it builds, so all handlers share one
 * session context and one certificate store. Each call returns a new handler, set to the path
 * defined by its endpoint type, or null for an unlisted type.
 */
package unnamed;

import pl.com.insoft.pcksef.server.ClientConfig;
import pl.com.insoft.pcksef.server.EndpointType;
import pl.com.insoft.pcksef.server.ServerSettings;
import pl.com.insoft.pcksef.server.ServiceLocator;

public class EndpointFactory {

	private CertificateStore certificateStore;
	private SessionContext sessionContext;
	private ServerSettings serverSettings;
	private ServiceLocator serviceLocator;
	private ClientConfig clientConfig;
	
	public EndpointFactory(ServerSettings serverSettings, ServiceLocator serviceLocator, SessionContext sessionContext, CertificateStore certificateStore, ClientConfig clientConfig) {
		super();
		
		this.certificateStore = certificateStore;
		this.serverSettings = serverSettings;
		this.sessionContext = sessionContext;
		this.serviceLocator = serviceLocator;
		this.clientConfig = clientConfig;
	}
	
	/**
	 * A throwaway token-session handler is built only to read its address; neither setPath nor any
	 * dependency setter has been applied to it.
	 */
	public String getSessionTokenPath() {
		return (new CreateTokenSessionHandler()).getAddress();
	}
	
	public EndpointHandler createHandler(EndpointType httpHandler) {
		EndpointHandler handler = null;

		// Each listed enum constant maps to one handler class; any other EndpointType returns null
		// before any setup, so callers must check for null.
		switch ( httpHandler ) {
			case Test:
				handler = new TestConnectionHandler();
				break;
			case Validate_Invoice:
				handler = new ValidateInvoiceHandler();
				break;
			case Session_Token:
				handler = new CreateTokenSessionHandler();
				break;
			case Session_Certificate_Init:
				handler = new CertSessionInitHandler();
				break;
			case Session_Certificate:
				handler = new CreateCertSessionHandler();
				break;
			case Auth_Invoice:
				handler = new SendInvoiceHandler();
				break;
			case Auth_Invoices:
				handler = new SendInvoicesHandler();
				break;
			case Auth_Invoice_Session_Close:
				handler = new InvoiceSessionCloseHandler();
				break;
			case Auth_Invoice_Status:
				handler = new InvoiceStatusHandler();
				break;
			case Auth_Invoices_Status:
				handler = new InvoicesStatusHandler();
				break;
			case Auth_Invoice_Get:
				handler = new GetInvoiceHandler();
				break;
			case Auth_Session_Status:
				handler = new SessionStatusHandler();
				break;
			case Auth_Session_Close:
				handler = new CloseSessionHandler();
				break;
			case Auth_Session_Token_Redeem:
				handler = new RedeemTokenHandler();
				break;
			case Auth_Session_Token_Refresh:
				handler = new RefreshTokenHandler();
				break;
			case Auth_Upo_Get:
				handler = new GetUpoHandler();
				break;
			case Auth_Invoice_Query:
				handler = new InvoiceQueryHandler();
				break;
			case Validate_Certificate:
				handler = new ValidateCertificateHandler();
				break;
			case Auth_Invoice_Batch_Import:
				handler = new BatchImportHandler();
				break;
			case Auth_Invoice_Batch_Export:
				handler = new BatchExportHandler();
				break;
			default:
				return null;
		}
		
		// Every handler gets the path of its endpoint type and the same shared dependencies; the
		// handler is not set up until these setters have run.
		handler.setPath(httpHandler.getPath());
		handler.setCertificateStore(certificateStore);
		handler.setServerSettings(serverSettings);
		handler.setSessionContext(sessionContext);
		handler.setServiceLocator(serviceLocator);
		handler.setClientConfig(clientConfig);
		
		return handler;
	}
	
}
