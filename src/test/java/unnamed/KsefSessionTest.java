/*
 * Exercises opening and closing KSeF sessions through the HTTP test server. Sessions are opened
 * either with a KSeF token or with a certificate-signed challenge. signed builds a one-time RSA
 * key and a self-signed certificate and signs the challenge document with XML-DSig. The tests
 * check the response codes, the rejection of a wrong session token, missing fields being listed,
 * and a signed challenge working only once.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class KsefSessionTest extends ServerTestBase {

	@BeforeAll
	static void start() throws Exception {
		startServer();
	}

	/** Dokument podpisany (XML-DSig, enveloped) kluczem i certyfikatem wystawionym na potrzeby testu. */
	static String signed(String xml) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// A fresh 2048-bit RSA key pair is made on each call, so no key material is stored with
		// the tests.
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name name = new X500Name("CN=Test, SERIALNUMBER=NIP-1234563218");
		// The certificate is self-signed, with the same name as issuer and subject. Its validity
		// starts a minute back and ends an hour ahead, so it is already valid when the server
		// checks it.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		XMLSignatureFactory xf = XMLSignatureFactory.getInstance("DOM");
		// The reference URI "" with the enveloped transform covers the whole document except the
		// signature element itself.
		Reference ref = xf.newReference("", xf.newDigestMethod(DigestMethod.SHA256, null),
				List.of(xf.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		// Inclusive canonicalization and RSA-SHA256 are used; the SHA-256 digest above matches
		// that signature method.
		SignedInfo si = xf.newSignedInfo(xf.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				xf.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(ref));
		KeyInfoFactory kf = xf.getKeyInfoFactory();
		// KeyInfo carries the certificate, so the signer's key and name can be read from the
		// signed document itself.
		KeyInfo ki = kf.newKeyInfo(List.of(kf.newX509Data(List.of(cert))));
		// The Signature element is appended as the last child of the root element.
		xf.newXMLSignature(si, ki).sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
		StringWriter out = new StringWriter();
		// An identity transformer turns the signed DOM back into text to send as the body.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	static JsonObject json(String[] r) {
		return JsonParser.parseString(r[1]).getAsJsonObject();
	}

	@Test
	void tokenSessionIsOpenedAndClosedWithItsToken() throws Exception {
		// The identifier is sent in hyphenated form, and a session must still be opened with code
		// 110.
		JsonObject s = json(call("POST", "/api/session/token", "{\"token\":\"goodtoken123\",\"type\":\"Nip\",\"identifier\":\"123-456-32-18\"}"));
		assertEquals(110, s.get("code").getAsInt(), s.toString());
		String token = s.getAsJsonObject("content").get("sessionToken").getAsString();
		String ref = s.getAsJsonObject("content").get("referenceNumber").getAsString();

		String[] wrong = call("POST", "/api/auth/session/close", "{\"referenceNumber\":\"" + ref + "\",\"authToken\":{\"accessToken\":\"other\"}}");
		// A session token other than the one issued is refused with HTTP 401 and does not close
		// the session.
		assertEquals("401", wrong[0]);

		JsonObject closed = json(call("POST", "/api/auth/session/close", "{\"referenceNumber\":\"" + ref + "\",\"authToken\":{\"accessToken\":\"" + token + "\"}}"));
		assertEquals(130, closed.get("code").getAsInt(), closed.toString());
		assertTrue(closed.getAsJsonObject("content").get("sessionClosed").getAsBoolean());
	}

	@Test
	void rejectedKsefTokenGivesKsefError() throws Exception {
		JsonObject s = json(call("POST", "/api/session/token", "{\"token\":\"wrongtoken1\",\"type\":\"Nip\",\"identifier\":\"1234563218\"}"));
		assertEquals(111, s.get("code").getAsInt());
		// A rejected KSeF token gives code 111, and the response carries the KSeF error number.
		assertTrue(s.toString().contains("21301"), s.toString());
	}

	@Test
	void missingFieldsAreListedAndNotSent() throws Exception {
		String[] r = call("POST", "/api/session/token", "{\"token\":\"goodtoken123\"}");
		assertEquals("400", r[0]);
		// Both missing fields are listed in one HTTP 400 answer.
		assertTrue(r[1].contains("type") && r[1].contains("identifier"), r[1]);
	}

	@Test
	void certificateSessionIsOpenedForSignedChallenge() throws Exception {
		// The challenge is requested with no body.
		JsonObject init = json(call("POST", "/api/session/certificate/init", null));
		assertEquals(160, init.get("code").getAsInt(), init.toString());
		String challenge = init.getAsJsonObject("content").getAsJsonObject("data").get("challenge").getAsString();

		String xml = signed("<AuthTokenRequest><Challenge>" + challenge + "</Challenge><Nip>1234563218</Nip></AuthTokenRequest>");
		JsonObject s = json(call("POST", "/api/session/certificate", xml));
		assertEquals(120, s.get("code").getAsInt(), s.toString());

		JsonObject replayed = json(call("POST", "/api/session/certificate", xml));
		// Sending the same signed document again is refused with code 121, so each challenge opens
		// only one session.
		assertEquals(121, replayed.get("code").getAsInt(), replayed.toString());
	}
}
