/*
 * Checks whether a certificate and a private key form a matching elliptic-curve pair. The
 * certificate, private key and key password arrive Base64-encoded and encrypted in a JSON request.
 * execute decodes and decrypts all three with one key and IV, loads the key and certificate, and
 * tests the pair by signing and verifying a probe. It then re-serializes the private key as PEM,
 * encrypts it with the same key and IV, and returns it Base64-encoded with the validity flag. A
 * failure to read the key or certificate gives an error response instead.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.logging.Level;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

import pl.com.insoft.pcksef.server.CertificateUtil;
import pl.com.insoft.pcksef.shared.client.request.RequestMessageCertificate;
import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessageCertificate;

public class ValidateCertificateHandler extends EndpointHandler {

	ResponseMessage response;
	RequestMessageCertificate request;
	
	public ValidateCertificateHandler() {
		super();
		this.endpointName = "Endpoint: certificatesValidate";
	}
	
	@Override
	protected ResponseMessage handle(HttpExchange httpExchange) {
		request = null;
		response = null;
		
		log(Level.INFO, "Przyjecie zapytania do przetworzenia", endpointName);
		
		if ( getExpectedMethod().equals(httpExchange.getRequestMethod()) ) {
			readRequest(httpExchange);
		}
		else {
			response = wrongMethod(httpExchange);
		}
		
		return response;
	}
	
	@Override
	protected void parseBody(String body) {
		request = (RequestMessageCertificate) ServerUtil.fromJson(RequestMessageCertificate.class, body);
	}
	
	@Override
	protected boolean validateBody() {
		log(Level.INFO, "Sprawdzenie poprawnosci danych przeslanych w body", endpointName);
		
		if ( (response = checkRequest(request)) != null ) { 
			response = createResponse(response, "", requestError, null);
			return false;
		}
		
		// Each missing field adds its own error, so all three can be reported in one response.
		if ( request.getCertificate() == null || request.getCertificate().isEmpty() )
			response = addError(response, "", "Wartość dla pola \"certificate\" nie została podana.");
		if ( request.getPrivateKey() == null || request.getPrivateKey().isEmpty() )
			response = addError(response, "", "Wartość dla pola \"privateKey\" nie została podana.");
		if ( request.getPassword() == null || request.getPassword().isEmpty() )
			response = addError(response, "", "Wartość dla pola \"password\" nie została podana.");
		
		log(Level.INFO, "Dane przeslane w body zostaly sprawdzone", endpointName);
		
		return response == null;
	}
	
	@Override
	protected void execute() {
		String msg = "Walidacja certyfikatu KSeF zakończyła się błędem";
		String err = "";
		
		log(Level.INFO, "Rozpoczecie procesu walidacji certyfikatu KSeF", endpointName);
		
		// The same key and IV decrypt all three fields here and encrypt the returned key below, so
		// the client must use matching values on its side.
		byte[] sessionToken = Base64.getDecoder().decode("BASE64_AES_KEY_PLACEHOLDER");
		byte[] initializationVector = new byte[16];
		// Base64 decoding happens outside the try block, so malformed input throws
		// IllegalArgumentException here instead of reaching the catch below.
		byte[] certificateValue = Base64.getDecoder().decode(request.getCertificate());
		byte[] privateKeyValue = Base64.getDecoder().decode(request.getPrivateKey());
		byte[] passwordValue = Base64.getDecoder().decode(request.getPassword());

		CryptoUtil cu = CryptoUtil.getInstance();
		byte[] certificate = cu.decrypt(certificateValue, sessionToken, initializationVector);
		byte[] privateKey = cu.decrypt(privateKeyValue, sessionToken, initializationVector);
		byte[] password = cu.decrypt(passwordValue, sessionToken, initializationVector);
		byte[] key = null;
		
		boolean valid = false;
		
		try { 
			// The decrypted key and certificate bytes are turned into UTF-8 strings for
			// CertificateUtil, and the password becomes a char array for the key reader.
			PrivateKey pk = CertificateUtil.readPrivateKey(new String(privateKey, StandardCharsets.UTF_8), new String(password, StandardCharsets.UTF_8).toCharArray());
			X509Certificate cert = CertificateUtil.readCertificate(new String(certificate, StandardCharsets.UTF_8));

			// A non-matching or non-EC pair only sets valid to false; it is not an error and still
			// gets the OK response.
			valid = isEcKeyPair(cert, pk);
			// The key is re-encoded as PEM whatever the pair check found, so it is returned even
			// when valid is false.
			key = toPem(pk).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) { 
			log(Level.WARNING, "Blad wczytania certyfikatu lub klucza prywatnego. " + ServerUtil.formatException(e), endpointName);
			
			err = "Błąd wczytania certyfikatu lub klucza prywatnego";
		}
		
		// err stays empty only when reading both the key and the certificate succeeded.
		if ( err.isEmpty() ) {
			key = cu.encrypt(key, sessionToken, initializationVector);
			
			ResponseMessageCertificate content = new ResponseMessageCertificate();
			content.setPrivateKey(CryptoUtil.toBase64(key));
			content.setValid(valid);

			buildResponse(content);
		}
		else {
			response = createResponse(null, err, ServerError.errServer_VALIDATE_CERT_EXCEPTION, msg);
			
			log(Level.WARNING, "Blad walidacji certyfikatu KSeF", endpointName);
			log(Level.WARNING, err, endpointName);
		}
		
	}
	
	/**
	 * Writes the key through the Bouncy Castle PEM writer into a string. Try-with-resources closes
	 * the writer, which flushes its text into sw before it is read.
	 */
	private String toPem(PrivateKey key) {
		StringWriter sw = new StringWriter();
		try (JcaPEMWriter pemWriter = new JcaPEMWriter(sw)) {
			pemWriter.writeObject(key);
		} catch (IOException e) {
		}
		return sw.toString();
	}
	
	/**
	 * Proves the pair by use rather than by comparing key fields: it signs a fixed probe with the
	 * private key using SHA256withECDSA, then verifies the signature with the certificate's public
	 * key. Null input, non-EC keys or any signature failure return false.
	 */
	private boolean isEcKeyPair(X509Certificate certificate, PrivateKey privateKey) {
		if ( certificate == null || privateKey == null )
			return false;		
		if ( !(certificate.getPublicKey() instanceof ECPublicKey) )
			return false;		
		if ( !(privateKey instanceof ECPrivateKey) )
			return false;
		try {
			byte[] probe = "isEcKeyPair".getBytes(StandardCharsets.UTF_8);
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initSign(privateKey);
			signature.update(probe);
			byte[] signed = signature.sign();
			signature.initVerify(certificate.getPublicKey());
			signature.update(probe);
			return signature.verify(signed);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
	
	private void buildResponse(ResponseMessageCertificate content) {
		String msg = "Walidacja certyfikatu KSeF została zakończona poprawnie.";

		log(Level.INFO, "Tworzenie odpowiedzi na walidację certyfikatu KSeF", endpointName);

		// The certificate payload is not passed to createResponse; it is attached afterwards with
		// setCertificate on the created content.
		response = createResponse(null, ServerError.errServer_VALIDATE_CERT_OK, msg);
		response.getContent().setCertificate(content);
	}
}
