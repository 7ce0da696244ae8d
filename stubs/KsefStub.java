/*
 * KsefStub: stands in for the KSeF API (KSeF 2.0, national e-invoice service), which these machines
 * cannot reach. JDK only, one file: `java stubs/KsefStub.java 8091` (port as argument, 127.0.0.1).
 * Protocol: stubs/API.md. It does the real work in memory: own RSA certificates made at start,
 * challenges, authorisation by KSeF token (RSA-OAEP) or by a signed XML (XML-DSig/XAdES), access and
 * refresh tokens, online sessions with AES-256-CBC encrypted invoices, KSeF numbers, statuses, UPO,
 * invoice queries answered from the held invoices as encrypted package parts, batch packages
 * checked invoice by invoice.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class KsefStub {
	static final String PREFIX = "/api/v2";
	static final SecureRandom RND = new SecureRandom();
	static String base;
	static X509Certificate tokenCert, keyCert;
	static PrivateKey tokenKey, keyKey;

	static class Auth { String ref, nip, authToken, accessToken, refreshToken; boolean redeemed, revoked; Instant accessUntil, refreshUntil, authUntil; }
	static class Inv { String ksefNumber, invoiceNumber, sellerNip, buyerNip, issueDate, currency, type, xml, sessionRef, ref, hash, upo; double gross; int ordinal, code; String description; List<String> details = new ArrayList<>(); Instant acquired; }
	static class Sess { String ref, kind; Auth auth; byte[] key, iv; boolean open = true; int code = 100; String description = "Sesja otwarta"; List<String> details = new ArrayList<>(); List<Inv> invoices = new ArrayList<>(); Map<Integer, byte[]> parts = new HashMap<>(); List<Object> fileParts = new ArrayList<>(); }
	static class Export { String ref; Map<String, Object> pkg; Map<Integer, byte[]> parts = new HashMap<>(); }

	static final Map<String, Long> challenges = new ConcurrentHashMap<>();
	static final Map<String, Auth> auths = new ConcurrentHashMap<>();
	static final Map<String, Sess> sessions = new ConcurrentHashMap<>();
	static final Map<String, Export> exports = new ConcurrentHashMap<>();
	static final List<Inv> invoices = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		start(port);
		System.out.println("KsefStub listening on http://127.0.0.1:" + port + PREFIX);
	}

	public static HttpServer start(int port) throws Exception {
		Object[] a = makeCert("KsefTokenEncryption");
		tokenCert = (X509Certificate) a[0]; tokenKey = (PrivateKey) a[1];
		Object[] b = makeCert("SymmetricKeyEncryption");
		keyCert = (X509Certificate) b[0]; keyKey = (PrivateKey) b[1];
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + s.getAddress().getPort() + PREFIX;
		s.createContext("/", KsefStub::handle);
		s.setExecutor(Executors.newFixedThreadPool(8));
		s.start();
		return s;
	}

	/** Self-signed RSA-2048 certificate made with the JDK's keytool. */
	static Object[] makeCert(String cn) throws Exception {
		File ks = File.createTempFile("ksefstub", ".p12");
		ks.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
				"-dname", "CN=KSeF stub " + cn, "-validity", "365", "-keystore", ks.getPath(), "-storetype", "PKCS12",
				"-storepass", "stubpass", "-keypass", "stubpass").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) { k.load(in, "stubpass".toCharArray()); }
		ks.delete();
		return new Object[] { k.getCertificate("k"), k.getKey("k", "stubpass".toCharArray()) };
	}

	// ---------------- HTTP ----------------

	static class Resp { int code; byte[] body; String type = "application/json"; Resp(int c, Object json) { code = c; body = json == null ? null : Json.write(json).getBytes(StandardCharsets.UTF_8); } }
	static class Fail extends RuntimeException { int code; int ex; Fail(int code, int ex, String msg) { super(msg); this.code = code; this.ex = ex; } }

	static void handle(HttpExchange ex) {
		Resp r;
		try {
			String path = ex.getRequestURI().getPath();
			if (!path.startsWith(PREFIX)) throw new Fail(404, 21000, "Nieznana sciezka " + path);
			path = path.substring(PREFIX.length());
			byte[] body = ex.getRequestBody().readAllBytes();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
			synchronized (KsefStub.class) { r = route(ex.getRequestMethod(), path, body, bearer); }
		} catch (Fail f) {
			r = error(f.code, f.ex, f.getMessage());
		} catch (Exception e) {
			r = error(400, 21405, "Blad przetwarzania zadania: " + e);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", r.type + "; charset=utf-8");
			if (r.body == null || r.code == 204) { ex.sendResponseHeaders(r.code, -1); }
			else { ex.sendResponseHeaders(r.code, r.body.length); try (OutputStream o = ex.getResponseBody()) { o.write(r.body); } }
		} catch (Exception ignored) {
		} finally { ex.close(); }
	}

	static Resp error(int code, int exCode, String msg) {
		Map<String, Object> d = map("exceptionCode", exCode, "exceptionDescription", msg, "details", new ArrayList<>());
		List<Object> l = new ArrayList<>(); l.add(d);
		return new Resp(code, map("exception", map("serviceCode", UUID.randomUUID().toString(), "serviceName", "KsefStub", "timestamp", now(), "exceptionDetailList", l)));
	}

	static Resp route(String m, String p, byte[] body, String bearer) throws Exception {
		String[] s = p.replaceAll("^/+|/+$", "").split("/");
		if (m.equals("GET") && p.equals("/status")) return new Resp(200, map("status", "OK", "version", "2.0-stub", "time", now()));
		if (m.equals("GET") && p.equals("/security/public-key-certificates")) return new Resp(200, List.of(certJson(tokenCert, "KsefTokenEncryption"), certJson(keyCert, "SymmetricKeyEncryption")));
		if (m.equals("POST") && p.equals("/auth/challenge")) return challenge();
		if (m.equals("POST") && p.equals("/auth/ksef-token")) return ksefToken(obj(body));
		if (m.equals("POST") && p.equals("/auth/xades-signature")) return xades(body);
		if (m.equals("POST") && p.equals("/auth/token/redeem")) return redeem(bearer);
		if (m.equals("POST") && p.equals("/auth/token/refresh")) return refresh(bearer);
		if (s[0].equals("parts") && m.equals("GET") && s.length == 3) return part(s[1], Integer.parseInt(s[2]));
		if (s[0].equals("upload") && m.equals("PUT") && s.length == 3) return upload(s[1], Integer.parseInt(s[2]), body);
		if (m.equals("GET") && s.length == 2 && s[0].equals("auth")) { Auth a = byAuthToken(bearer); return new Resp(200, map("status", map("code", 200, "description", "Uwierzytelnianie zakonczone sukcesem"), "referenceNumber", a.ref)); }
		if (m.equals("DELETE") && s.length == 3 && s[0].equals("auth") && s[1].equals("sessions")) return deleteSession(s[2], bearer);
		Auth a = byAccess(bearer);
		if (m.equals("POST") && p.equals("/sessions/online")) return openSession(a, obj(body), "online");
		if (m.equals("POST") && p.equals("/sessions/batch")) return openSession(a, obj(body), "batch");
		if (m.equals("POST") && s.length == 4 && s[0].equals("sessions") && s[1].equals("online") && s[3].equals("invoices")) return sendInvoice(sess(a, s[2], "online"), obj(body));
		if (m.equals("POST") && s.length == 4 && s[0].equals("sessions") && s[3].equals("close")) return close(sess(a, s[2], s[1]));
		if (m.equals("GET") && s.length == 2 && s[0].equals("sessions")) return new Resp(200, sessJson(sess(a, s[1], null)));
		if (m.equals("GET") && s.length == 3 && s[0].equals("sessions") && s[2].equals("invoices")) { List<Object> l = new ArrayList<>(); for (Inv i : sess(a, s[1], null).invoices) l.add(invJson(i)); return new Resp(200, map("invoices", l)); }
		if (m.equals("GET") && s.length == 4 && s[0].equals("sessions") && s[2].equals("invoices")) { for (Inv i : sess(a, s[1], null).invoices) if (i.ref.equals(s[3])) return new Resp(200, invJson(i)); throw new Fail(404, 21404, "Nie znaleziono faktury " + s[3]); }
		if (m.equals("GET") && s.length == 6 && s[0].equals("sessions") && s[3].equals("ksef") && s[5].equals("upo")) { for (Inv i : sess(a, s[1], null).invoices) if (s[4].equals(i.ksefNumber)) { Resp r = new Resp(200, null); r.body = i.upo.getBytes(StandardCharsets.UTF_8); r.type = "application/xml"; return r; } throw new Fail(404, 21404, "Nie znaleziono UPO dla " + s[4]); }
		if (m.equals("GET") && s.length == 3 && s[0].equals("invoices") && s[1].equals("ksef")) { Inv i = byKsef(s[2], a); Resp r = new Resp(200, null); r.body = i.xml.getBytes(StandardCharsets.UTF_8); r.type = "application/xml"; return r; }
		if (m.equals("POST") && p.equals("/invoices/exports")) return query(a, obj(body));
		if (m.equals("GET") && s.length == 3 && s[0].equals("invoices") && s[1].equals("exports")) { Export e = exports.get(s[2]); if (e == null) throw new Fail(404, 21404, "Nie znaleziono zapytania " + s[2]); return new Resp(200, map("status", map("code", 200, "description", "Eksport zakonczony", "details", new ArrayList<>()), "package", e.pkg)); }
		throw new Fail(404, 21000, "Nieznana operacja " + m + " " + p);
	}

	// ---------------- auth ----------------

	static Resp challenge() {
		String c = now().substring(0, 10).replace("-", "") + "-CR-" + hex(8);
		long ts = System.currentTimeMillis();
		challenges.put(c, ts);
		return new Resp(200, map("challenge", c, "timestamp", Instant.ofEpochMilli(ts).toString(), "timestampMs", ts));
	}

	/**
	 * Without a ksef.tokens property or a KSEF_TOKENS variable, this accepts any token of 8 or
	 * more characters that does not start with bad or wrong, ignoring case; KSeF itself accepts
	 * only tokens it has issued.
	 */
	static boolean tokenAccepted(String token) {
		String list = System.getProperty("ksef.tokens", System.getenv("KSEF_TOKENS"));
		if (list != null && !list.isBlank()) return List.of(list.split(",")).contains(token);
		String t = token.toLowerCase();
		return token.length() >= 8 && !t.startsWith("bad") && !t.startsWith("wrong");
	}

	static Resp ksefToken(Map<String, Object> b) throws Exception {
		String ch = str(b.get("challenge"));
		Long ts = ch == null ? null : challenges.remove(ch);
		if (ts == null) throw new Fail(400, 21401, "Nieznane lub wykorzystane wyzwanie (challenge)");
		Map<String, Object> ctx = objOf(b.get("contextIdentifier"));
		String nip = ctx == null ? null : str(ctx.get("value"));
		if (nip == null || nip.isEmpty()) throw new Fail(400, 21405, "Brak identyfikatora kontekstu");
		String plain;
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
			c.init(Cipher.DECRYPT_MODE, tokenKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			plain = new String(c.doFinal(Base64.getDecoder().decode(str(b.get("encryptedToken")))), StandardCharsets.UTF_8);
		} catch (Exception e) { throw new Fail(401, 21301, "Nie mozna odszyfrowac tokenu KSeF"); }
		int bar = plain.lastIndexOf('|');
		if (bar < 0 || !plain.substring(bar + 1).equals(String.valueOf(ts))) throw new Fail(401, 21301, "Niepoprawny znacznik czasu w tokenie");
		String token = plain.substring(0, bar);
		if (!tokenAccepted(token)) throw new Fail(401, 21301, "Nieprawidlowy token KSeF - brak autoryzacji");
		Matcher mn = Pattern.compile("nip-(\\d{10})").matcher(token);
		if (mn.find() && !mn.group(1).equals(nip)) throw new Fail(401, 21301, "Token wydany dla innego kontekstu");
		return newAuth(nip);
	}

	static Resp xades(byte[] body) throws Exception {
		String xml = new String(body, StandardCharsets.UTF_8);
		String ch = tag(xml, "Challenge");
		if (ch == null || challenges.remove(ch) == null) throw new Fail(401, 21401, "Brak lub nieznane wyzwanie (Challenge) w podpisanym dokumencie");
		String certB64 = tag(xml, "X509Certificate");
		if (certB64 == null) throw new Fail(401, 21115, "Brak certyfikatu w podpisie");
		X509Certificate cert;
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certB64.replaceAll("&#[0-9]+;", ""))));
			cert.checkValidity();
		} catch (Exception e) { throw new Fail(401, 21115, "Niepoprawny lub niewazny certyfikat: " + e.getMessage()); }
		if (!verifySignature(body, cert)) throw new Fail(401, 21117, "Niepoprawny podpis dokumentu");
		String nip = tag(xml, "Nip");
		if (nip == null) { Matcher mm = Pattern.compile("(\\d{10})").matcher(cert.getSubjectX500Principal().getName()); nip = mm.find() ? mm.group(1) : "0000000000"; }
		return newAuth(nip);
	}

	static boolean verifySignature(byte[] body, X509Certificate cert) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			org.w3c.dom.Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			org.w3c.dom.NodeList all = doc.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				org.w3c.dom.Element e = (org.w3c.dom.Element) all.item(i);
				if (e.hasAttribute("Id")) e.setIdAttribute("Id", true);
				if (e.hasAttribute("ID")) e.setIdAttribute("ID", true);
			}
			org.w3c.dom.NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (sigs.getLength() == 0) return false;
			DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sigs.item(0));
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
		} catch (Exception e) {
			return false;
		}
	}

	static Resp newAuth(String nip) {
		Auth a = new Auth();
		a.ref = now().substring(0, 10).replace("-", "") + "-AU-" + hex(10);
		a.nip = nip;
		a.authToken = "auth-" + hex(24);
		a.authUntil = Instant.now().plusSeconds(3600);
		auths.put(a.ref, a);
		return new Resp(202, map("referenceNumber", a.ref, "authenticationToken", map("token", a.authToken, "validUntil", a.authUntil.toString())));
	}

	static Auth byAuthToken(String t) {
		for (Auth a : auths.values()) if (!a.revoked && a.authToken.equals(t) && a.authUntil.isAfter(Instant.now())) return a;
		throw new Fail(401, 21301, "Nieprawidlowy token uwierzytelniajacy");
	}

	static Auth byAccess(String t) {
		for (Auth a : auths.values()) if (!a.revoked && t != null && t.equals(a.accessToken) && a.accessUntil.isAfter(Instant.now())) return a;
		throw new Fail(401, 21301, "Brak autoryzacji: nieprawidlowy lub wygasly token dostepowy");
	}

	static Resp redeem(String t) {
		Auth a = byAuthToken(t);
		if (a.redeemed) throw new Fail(400, 21302, "Token uwierzytelniajacy zostal juz wykorzystany");
		a.redeemed = true;
		a.accessToken = "acc-" + hex(24); a.accessUntil = Instant.now().plusSeconds(900);
		a.refreshToken = "ref-" + hex(24); a.refreshUntil = Instant.now().plusSeconds(7 * 86400);
		return new Resp(200, map("accessToken", map("token", a.accessToken, "validUntil", a.accessUntil.toString()), "refreshToken", map("token", a.refreshToken, "validUntil", a.refreshUntil.toString())));
	}

	static Resp refresh(String t) {
		for (Auth a : auths.values()) if (!a.revoked && t != null && t.equals(a.refreshToken) && a.refreshUntil.isAfter(Instant.now())) {
			a.accessToken = "acc-" + hex(24); a.accessUntil = Instant.now().plusSeconds(900);
			return new Resp(200, map("accessToken", map("token", a.accessToken, "validUntil", a.accessUntil.toString())));
		}
		throw new Fail(401, 21301, "Nieprawidlowy lub wygasly token odswiezajacy");
	}

	/** ref = "current", the auth reference or an online session reference; bearer = access or auth token. */
	static Resp deleteSession(String ref, String t) {
		Auth a = null;
		for (Auth x : auths.values()) if (!x.revoked && t != null && (t.equals(x.authToken) || t.equals(x.accessToken))) a = x;
		if (a == null) throw new Fail(401, 21301, "Brak autoryzacji");
		Sess s = sessions.get(ref);
		if (s != null && s.auth == a) { close(s); return new Resp(204, null); }
		if (!ref.equals("current") && !ref.equals(a.ref)) throw new Fail(404, 21404, "Nie znaleziono sesji " + ref);
		a.revoked = true;
		for (Sess x : sessions.values()) if (x.auth == a && x.open) close(x);
		return new Resp(204, null);
	}

	// ---------------- sessions ----------------

	static Resp openSession(Auth a, Map<String, Object> b, String kind) {
		Map<String, Object> enc = objOf(b.get("encryption"));
		if (enc == null) throw new Fail(400, 21405, "Brak danych szyfrowania");
		Sess s = new Sess();
		s.kind = kind; s.auth = a;
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
			c.init(Cipher.DECRYPT_MODE, keyKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			s.key = c.doFinal(Base64.getDecoder().decode(str(enc.get("encryptedSymmetricKey"))));
			s.iv = Base64.getDecoder().decode(str(enc.get("initializationVector")));
			if (s.key.length != 32 || s.iv.length != 16) throw new Exception();
		} catch (Exception e) { throw new Fail(400, 21405, "Nie mozna odszyfrowac klucza symetrycznego"); }
		s.ref = now().substring(0, 10).replace("-", "") + "-SO-" + hex(10);
		sessions.put(s.ref, s);
		Map<String, Object> r = map("referenceNumber", s.ref, "validUntil", Instant.now().plusSeconds(12 * 3600).toString());
		if (kind.equals("batch")) {
			Map<String, Object> bf = objOf(b.get("batchFile"));
			List<Object> fp = bf == null ? null : listOf(bf.get("fileParts"));
			if (fp == null || fp.isEmpty()) throw new Fail(400, 21405, "Brak czesci paczki (batchFile.fileParts)");
			s.fileParts = fp;
			List<Object> ups = new ArrayList<>();
			for (Object o : fp) { int n = num(objOf(o).get("ordinalNumber")); ups.add(map("ordinalNumber", n, "method", "PUT", "url", base + "/upload/" + s.ref + "/" + n, "headers", new LinkedHashMap<>())); }
			r.put("partUploadRequests", ups);
		}
		return new Resp(201, r);
	}

	static Sess sess(Auth a, String ref, String kind) {
		Sess s = sessions.get(ref);
		if (s == null || s.auth.nip == null || !s.auth.nip.equals(a.nip) || (kind != null && !kind.equals(s.kind))) throw new Fail(404, 21404, "Nie znaleziono sesji " + ref);
		return s;
	}

	static Resp sendInvoice(Sess s, Map<String, Object> b) {
		if (!s.open) throw new Fail(400, 21180, "Sesja " + s.ref + " jest zamknieta");
		byte[] plain = aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(str(b.get("encryptedInvoiceContent"))), s.key, s.iv);
		if (plain == null) throw new Fail(400, 21405, "Nie mozna odszyfrowac faktury");
		String hash = str(b.get("invoiceHash"));
		if (hash != null && !hash.equals(sha(plain))) throw new Fail(400, 21405, "Skrot faktury nie zgadza sie z trescia");
		Inv i = accept(s, new String(plain, StandardCharsets.UTF_8), null);
		return new Resp(202, map("referenceNumber", i.ref));
	}

	/** Checks one invoice and, when valid, gives it a KSeF number and UPO. */
	static Inv accept(Sess s, String xml, String givenNumber) {
		Inv i = new Inv();
		i.sessionRef = s.ref; i.ordinal = s.invoices.size() + 1;
		i.ref = now().substring(0, 10).replace("-", "") + "-EE-" + hex(10);
		i.xml = xml == null ? "" : xml;
		i.hash = sha(i.xml.getBytes(StandardCharsets.UTF_8));
		i.invoiceNumber = tag(i.xml, "P_2");
		i.sellerNip = tag(block(i.xml, "Podmiot1"), "NIP");
		i.buyerNip = tag(block(i.xml, "Podmiot2"), "NIP");
		i.issueDate = tag(i.xml, "P_1");
		i.currency = tag(i.xml, "KodWaluty");
		i.type = tag(i.xml, "RodzajFaktury");
		try { i.gross = Double.parseDouble(tag(i.xml, "P_15")); } catch (Exception e) { i.gross = 0; }
		String err = null;
		if (i.xml.isBlank()) err = "Pusta tresc faktury";
		else if (givenNumber != null && (givenNumber.isBlank() || givenNumber.length() > 256)) err = "Niepoprawny numer faktury: '" + givenNumber + "'";
		else if (i.invoiceNumber == null || i.invoiceNumber.isBlank()) err = "Brak numeru faktury (P_2)";
		else if (givenNumber != null && !givenNumber.equals(i.invoiceNumber)) err = "Numer faktury " + givenNumber + " rozny od P_2 " + i.invoiceNumber;
		else if (i.sellerNip == null || !i.sellerNip.matches("\\d{10}")) err = "Brak lub niepoprawny NIP sprzedawcy (Podmiot1/NIP)";
		else if (!i.sellerNip.equals(s.auth.nip)) err = "NIP sprzedawcy " + i.sellerNip + " rozny od kontekstu " + s.auth.nip;
		if (givenNumber != null && i.invoiceNumber == null) i.invoiceNumber = givenNumber;
		if (err != null) {
			i.code = 450; i.description = "Blad weryfikacji semantyki dokumentu faktury"; i.details.add(err);
		} else {
			i.code = 200; i.description = "Sukces";
			i.acquired = Instant.now();
			// The two final characters are random here, whereas in a KSeF number they are a
			// checksum of the rest of the number.
			i.ksefNumber = i.sellerNip + "-" + DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC).format(i.acquired) + "-" + hex(6).toUpperCase() + "-" + hex(1).toUpperCase();
			i.upo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Potwierdzenie><NazwaPodmiotuPrzyjmujacego>KsefStub</NazwaPodmiotuPrzyjmujacego>"
					+ "<NumerReferencyjnySesji>" + s.ref + "</NumerReferencyjnySesji><Dokument><NumerKSeFDokumentu>" + i.ksefNumber + "</NumerKSeFDokumentu>"
					+ "<NumerFaktury>" + esc(i.invoiceNumber) + "</NumerFaktury><NipSprzedawcy>" + i.sellerNip + "</NipSprzedawcy><SkrotDokumentu>" + i.hash
					+ "</SkrotDokumentu><DataPrzeslaniaDokumentu>" + i.acquired + "</DataPrzeslaniaDokumentu></Dokument></Potwierdzenie>";
			invoices.add(i);
		}
		s.invoices.add(i);
		return i;
	}

	static Resp upload(String ref, int n, byte[] body) {
		Sess s = sessions.get(ref);
		if (s == null || !s.kind.equals("batch") || !s.open) throw new Fail(404, 21404, "Nie znaleziono otwartej sesji wsadowej " + ref);
		s.parts.put(n, body);
		return new Resp(201, null);
	}

	static Resp close(Sess s) {
		if (!s.open) throw new Fail(400, 21180, "Sesja " + s.ref + " jest juz zamknieta");
		s.open = false;
		if (s.kind.equals("batch")) {
			for (Object o : s.fileParts) {
				Map<String, Object> fp = objOf(o);
				int n = num(fp.get("ordinalNumber"));
				byte[] enc = s.parts.get(n);
				if (enc == null) { s.details.add("Nie przeslano czesci " + n); continue; }
				String h = str(fp.get("fileHash"));
				byte[] plain = aes(Cipher.DECRYPT_MODE, enc, s.key, s.iv);
				if (h != null && !h.equals(sha(enc)) && (plain == null || !h.equals(sha(plain)))) { s.details.add("Skrot czesci " + n + " nie zgadza sie"); continue; }
				if (plain == null) { s.details.add("Nie mozna odszyfrowac czesci " + n); continue; }
				List<Object> arr;
				try { arr = listOf(Json.parse(new String(plain, StandardCharsets.UTF_8))); } catch (Exception e) { arr = null; }
				if (arr == null) { s.details.add("Czesc " + n + " nie jest tablica JSON faktur"); continue; }
				for (Object io : arr) {
					Map<String, Object> im = objOf(io);
					String num = im == null ? null : str(im.get("invoiceNumber"));
					Inv i = accept(s, im == null ? null : str(im.get("content")), num == null ? "" : num);
					if (i.code != 200) s.details.add((i.invoiceNumber == null ? "" : i.invoiceNumber) + ": " + String.join("; ", i.details));
				}
			}
			if (s.invoices.isEmpty() && s.details.isEmpty()) s.details.add("Paczka nie zawiera faktur");
		}
		long ok = s.invoices.stream().filter(i -> i.code == 200).count();
		if (!s.details.isEmpty()) { s.code = 445; s.description = "Blad weryfikacji paczki, odrzucone faktury: " + (s.invoices.size() - ok); }
		else if (s.kind.equals("online") && s.invoices.isEmpty()) { s.code = 440; s.description = "Sesja anulowana - brak faktur"; }
		else { s.code = 200; s.description = "Sesja przetworzona pomyslnie"; }
		return new Resp(204, null);
	}

	static Inv byKsef(String k, Auth a) {
		for (Inv i : invoices) if (i.ksefNumber.equals(k) && (a.nip.equals(i.sellerNip) || a.nip.equals(i.buyerNip))) return i;
		throw new Fail(404, 21404, "Nie znaleziono faktury " + k);
	}

	static Map<String, Object> sessJson(Sess s) {
		long ok = s.invoices.stream().filter(i -> i.code == 200).count();
		return map("status", map("code", s.code, "description", s.description, "details", new ArrayList<>(s.details)), "invoiceCount", s.invoices.size(),
				"successfulInvoiceCount", (int) ok, "failedInvoiceCount", (int) (s.invoices.size() - ok));
	}

	static Map<String, Object> invJson(Inv i) {
		Map<String, Object> m = map("ordinalNumber", i.ordinal, "invoiceNumber", i.invoiceNumber, "ksefNumber", i.ksefNumber, "referenceNumber", i.ref, "invoiceHash", i.hash,
				"status", map("code", i.code, "description", i.description, "details", new ArrayList<>(i.details)));
		if (i.ksefNumber != null) { m.put("upoDownloadUrl", base + "/sessions/" + i.sessionRef + "/invoices/ksef/" + i.ksefNumber + "/upo"); m.put("acquisitionDate", i.acquired.toString()); }
		return m;
	}

	// ---------------- query ----------------

	static Resp query(Auth a, Map<String, Object> b) {
		Map<String, Object> enc = objOf(b.get("encryption"));
		Map<String, Object> f = objOf(b.get("filters"));
		if (enc == null || f == null) throw new Fail(400, 21405, "Brak danych szyfrowania lub kryteriow");
		byte[] key, iv;
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
			c.init(Cipher.DECRYPT_MODE, keyKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			key = c.doFinal(Base64.getDecoder().decode(str(enc.get("encryptedSymmetricKey"))));
			iv = Base64.getDecoder().decode(str(enc.get("initializationVector")));
		} catch (Exception e) { throw new Fail(400, 21405, "Nie mozna odszyfrowac klucza symetrycznego"); }
		List<Inv> found = new ArrayList<>();
		for (Inv i : invoices) if (matches(i, f, a.nip)) found.add(i);
		Export e = new Export();
		e.ref = now().substring(0, 10).replace("-", "") + "-EX-" + hex(10);
		int per = 100;
		List<Object> parts = new ArrayList<>();
		long size = 0;
		for (int p = 0; p * per < found.size() || (p == 0); p++) {
			List<Object> arr = new ArrayList<>();
			for (Inv i : found.subList(Math.min(p * per, found.size()), Math.min((p + 1) * per, found.size())))
				arr.add(map("ksefNumber", i.ksefNumber, "invoiceNumber", i.invoiceNumber, "sellerNip", i.sellerNip, "invoicingDate", i.acquired.toString(), "content", i.xml));
			byte[] plain = Json.write(arr).getBytes(StandardCharsets.UTF_8);
			byte[] encd = aes(Cipher.ENCRYPT_MODE, plain, key, iv);
			e.parts.put(p + 1, encd);
			size += plain.length;
			parts.add(map("ordinalNumber", p + 1, "partName", e.ref + "-" + (p + 1) + ".json.aes", "method", "GET", "url", base + "/parts/" + e.ref + "/" + (p + 1),
					"partSize", plain.length, "partHash", sha(plain), "encryptedPartSize", encd.length, "encryptedPartHash", sha(encd),
					"expirationDate", Instant.now().plusSeconds(3600).toString()));
		}
		e.pkg = map("invoiceCount", found.size(), "size", size, "isTruncated", false, "parts", parts);
		exports.put(e.ref, e);
		return new Resp(201, map("referenceNumber", e.ref));
	}

	static boolean matches(Inv i, Map<String, Object> f, String nip) {
		String st = str(f.get("subjectType"));
		if ("Subject1".equals(st) && !nip.equals(i.sellerNip)) return false;
		if ("Subject2".equals(st) && !nip.equals(i.buyerNip)) return false;
		if (st == null || !(st.equals("Subject1") || st.equals("Subject2"))) if (!nip.equals(i.sellerNip) && !nip.equals(i.buyerNip)) return false;
		Map<String, Object> dr = objOf(f.get("dateRange"));
		if (dr != null) {
			boolean issue = "Issue".equalsIgnoreCase(str(dr.get("dateType")));
			Instant d = issue ? day(i.issueDate) : i.acquired;
			Instant from = inst(str(dr.get("from"))), to = inst(str(dr.get("to")));
			if (d == null || (from != null && d.isBefore(from)) || (to != null && d.isAfter(to))) return false;
		}
		if (notEmpty(f.get("ksefNumber")) && !str(f.get("ksefNumber")).equals(i.ksefNumber)) return false;
		if (notEmpty(f.get("invoiceNumber")) && !str(f.get("invoiceNumber")).equals(i.invoiceNumber)) return false;
		if (notEmpty(f.get("sellerNip")) && !str(f.get("sellerNip")).equals(i.sellerNip)) return false;
		Map<String, Object> bi = objOf(f.get("buyerIdentifier"));
		if (bi != null && notEmpty(bi.get("value")) && !str(bi.get("value")).equals(i.buyerNip)) return false;
		Map<String, Object> am = objOf(f.get("amount"));
		if (am != null) {
			Double from = dbl(am.get("from")), to = dbl(am.get("to"));
			if ((from != null && i.gross < from) || (to != null && i.gross > to)) return false;
		}
		List<Object> cc = listOf(f.get("currencyCodes"));
		if (cc != null && !cc.isEmpty() && !cc.contains(i.currency == null ? "PLN" : i.currency)) return false;
		List<Object> it = listOf(f.get("invoiceTypes"));
		if (it != null && !it.isEmpty() && !it.contains(i.type)) return false;
		return true;
	}

	static Resp part(String ref, int n) {
		Export e = exports.get(ref);
		if (e == null || !e.parts.containsKey(n)) throw new Fail(404, 21404, "Nie znaleziono czesci " + n);
		Resp r = new Resp(200, null);
		r.body = e.parts.get(n);
		r.type = "application/octet-stream";
		return r;
	}

	// ---------------- helpers ----------------

	static Map<String, Object> certJson(X509Certificate c, String usage) throws Exception {
		return map("certificate", Base64.getEncoder().encodeToString(c.getEncoded()), "validFrom", c.getNotBefore().toInstant().toString(),
				"validTo", c.getNotAfter().toInstant().toString(), "usage", List.of(usage));
	}

	static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (Exception e) { return null; }
	}

	static String sha(byte[] d) { try { return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(d)); } catch (Exception e) { throw new RuntimeException(e); } }
	static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }
	static String now() { return Instant.now().toString(); }
	static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
	static String block(String xml, String name) {
		if (xml == null) return null;
		Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:[\\w-]+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}
	static String tag(String xml, String name) { String v = block(xml, name); return v == null ? null : v.trim(); }
	static Instant inst(String s) {
		if (s == null || s.isEmpty()) return null;
		try { return OffsetDateTime.parse(s).toInstant(); } catch (Exception e) { }
		try { return Instant.parse(s); } catch (Exception e) { }
		return day(s);
	}
	static Instant day(String s) { try { return LocalDate.parse(s.substring(0, 10)).atStartOfDay().toInstant(ZoneOffset.UTC); } catch (Exception e) { return null; } }
	static boolean notEmpty(Object o) { return o != null && !str(o).isEmpty(); }
	static Double dbl(Object o) { if (o == null) return null; try { return Double.parseDouble(str(o).replace(',', '.')); } catch (Exception e) { return null; } }
	static String str(Object o) { if (o == null) return null; if (o instanceof Double d && d == Math.rint(d)) return String.valueOf(d.longValue()); return o.toString(); }
	static int num(Object o) { return o instanceof Number n ? n.intValue() : Integer.parseInt(str(o)); }
	@SuppressWarnings("unchecked") static Map<String, Object> objOf(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }
	@SuppressWarnings("unchecked") static List<Object> listOf(Object o) { return o instanceof List ? (List<Object>) o : null; }
	static Map<String, Object> obj(byte[] body) {
		Map<String, Object> m = objOf(Json.parse(new String(body, StandardCharsets.UTF_8)));
		if (m == null) throw new Fail(400, 21405, "Tresc zadania nie jest obiektem JSON");
		return m;
	}
	static Map<String, Object> map(Object... kv) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]); return m; }

	/** Minimal JSON reader/writer (objects, arrays, strings, numbers, booleans, null). */
	static class Json {
		final String s; int p;
		Json(String s) { this.s = s; }
		static Object parse(String s) { if (s == null || s.isBlank()) return null; Json j = new Json(s); Object v = j.value(); j.ws(); if (j.p != s.length()) throw new Fail(400, 21405, "Niepoprawny JSON"); return v; }
		void ws() { while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++; }
		Object value() {
			ws();
			if (p >= s.length()) throw new Fail(400, 21405, "Niepoprawny JSON");
			char c = s.charAt(p);
			if (c == '{') { p++; Map<String, Object> m = new LinkedHashMap<>(); ws(); if (s.charAt(p) == '}') { p++; return m; }
				while (true) { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); if (s.charAt(p) == ',') { p++; continue; } expect('}'); return m; } }
			if (c == '[') { p++; List<Object> l = new ArrayList<>(); ws(); if (s.charAt(p) == ']') { p++; return l; }
				while (true) { l.add(value()); ws(); if (s.charAt(p) == ',') { p++; continue; } expect(']'); return l; } }
			if (c == '"') return string();
			if (s.startsWith("true", p)) { p += 4; return Boolean.TRUE; }
			if (s.startsWith("false", p)) { p += 5; return Boolean.FALSE; }
			if (s.startsWith("null", p)) { p += 4; return null; }
			int st = p; while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
			if (st == p) throw new Fail(400, 21405, "Niepoprawny JSON");
			return Double.parseDouble(s.substring(st, p));
		}
		void expect(char c) { if (p >= s.length() || s.charAt(p) != c) throw new Fail(400, 21405, "Niepoprawny JSON"); p++; }
		String string() {
			expect('"'); StringBuilder b = new StringBuilder();
			while (true) { char c = s.charAt(p++); if (c == '"') return b.toString();
				if (c == '\\') { char e = s.charAt(p++); switch (e) { case 'n': b.append('\n'); break; case 't': b.append('\t'); break; case 'r': b.append('\r'); break; case 'b': b.append('\b'); break; case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; break; default: b.append(e); } }
				else b.append(c); }
		}
		static String write(Object o) { StringBuilder b = new StringBuilder(); w(b, o); return b.toString(); }
		static void w(StringBuilder b, Object o) {
			if (o == null) b.append("null");
			else if (o instanceof String x) { b.append('"'); for (char c : x.toCharArray()) { if (c == '"' || c == '\\') b.append('\\').append(c); else if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c); } b.append('"'); }
			else if (o instanceof Number || o instanceof Boolean) b.append(o);
			else if (o instanceof Map<?, ?> m) { b.append('{'); boolean f = true; for (Map.Entry<?, ?> e : m.entrySet()) { if (e.getValue() == null) continue; if (!f) b.append(','); f = false; w(b, e.getKey().toString()); b.append(':'); w(b, e.getValue()); } b.append('}'); }
			else if (o instanceof List<?> l) { b.append('['); for (int i = 0; i < l.size(); i++) { if (i > 0) b.append(','); w(b, l.get(i)); } b.append(']'); }
			else w(b, o.toString());
		}
	}
}
