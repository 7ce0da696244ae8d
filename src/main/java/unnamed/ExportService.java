/*
 * Sends invoices to KSeF through a batch session opened under the current server session. The
 * calls run in order: createPackages writes one encrypted part file, and submitPackages opens the
 * batch session and returns upload targets. uploadPart sends each file, closeSession ends the
 * session, and pollStatus reports progress and, once done, the per-invoice results. createPackages
 * and submitPackages both use the batch-session key and IV from SessionKeyStore: the first
 * encrypts the part with them, the second sends them encrypted for KSeF. Every request except part
 * uploads goes through send, which adds the session's bearer token.
 */
package unnamed;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pl.com.insoft.pcksef.server.KeyPurpose;
import pl.com.insoft.pcksef.server.ServerSettings;
import pl.com.insoft.pcksef.server.SessionKeyStore;
import pl.com.insoft.pcksef.shared.ksef.model.context.session.EPublicKeyUsage;

/**
 * Eksport paczek faktur do KSeF w sesji wsadowej biezacej sesji serwera: paczka (tablica JSON
 * faktur) szyfrowana kluczem sesji wsadowej, zgloszenie, wysylka czesci, zamkniecie, wynik.
 */
public class ExportService {
    private static final Gson GSON = new Gson();
    /**
     * One client serves every request. The 10 s limit covers connecting only; each request sets
     * its own overall timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final SessionContext sessionContext;
    private final CertificateStore certificateStore;

    public ExportService(SessionContext sessionContext, CertificateStore certificateStore) {
        this.sessionContext = sessionContext;
        this.certificateStore = certificateStore;
    }

    public PackageBuildResult createPackages(PackageSource source, String uuid, String dir) throws Exception {
        List<Map<String, String>> invoices = new ArrayList<>();
        // Reads until next returns null, keeping every invoice in memory; an empty source still
        // produces a part that holds "[]".
        for (Map<String, String> invoice = source.next(); invoice != null; invoice = source.next()) {
            invoices.add(invoice);
        }
        // The whole JSON array is encrypted as one block with the batch-session key and IV.
        byte[] part = CryptoUtil.getInstance().encrypt(GSON.toJson(invoices).getBytes(StandardCharsets.UTF_8),
                SessionKeyStore.getKey(KeyPurpose.setBatchSession), SessionKeyStore.getInitVector(KeyPurpose.setBatchSession));
        PartUpload upload = new PartUpload();
        // Only one part is ever produced, and it is numbered 1.
        upload.ordinalNumber = 1;
        // Built by plain string concatenation, so dir needs its trailing separator: dir "/tmp/k/"
        // and uuid "ab" give "/tmp/k/ab-czesc-0001.bin".
        upload.fileName = dir + uuid + "-czesc-0001.bin";
        Files.write(Paths.get(upload.fileName), part);
        PackageBuildResult result = new PackageBuildResult();
        result.partUploads = new PartUpload[] { upload };
        return result;
    }

    public SubmitResult submitPackages(String[] partNames) throws Exception {
        CryptoUtil crypto = CryptoUtil.getInstance();
        // The certificate is chosen by environment, so the wrapped key matches either production
        // or demo KSeF.
        crypto.setCertificate(certificateStore.getEncryptionKey(EPublicKeyUsage.Symmetric_Key_Encryption, ServerSettings.current().isProduction()));
        // The batch-session key and IV are encrypted under that certificate; a false result aborts
        // before any request is sent.
        if (!crypto.encryptKey(SessionKeyStore.getKey(KeyPurpose.setBatchSession), SessionKeyStore.getInitVector(KeyPurpose.setBatchSession))) {
            throw new Exception("Blad szyfrowania klucza sesji wsadowej");
        }
        List<Object> parts = new ArrayList<>();
        long size = 0;
        // Parts are numbered from 1 in the order of partNames, and size is the sum of their byte
        // lengths; for example, 1000 and 500 bytes give 1500.
        for (int i = 0; i < partNames.length; i++) {
            byte[] data = Files.readAllBytes(Paths.get(partNames[i]));
            size += data.length;
            // Only the file's base name is declared, along with the SHA-256 of the bytes as
            // written, which for createPackages output is the encrypted content.
            parts.add(Map.of("ordinalNumber", i + 1, "fileName", new File(partNames[i]).getName(), "fileSize", data.length, "fileHash", CryptoUtil.sha256Base64(data)));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("formCode", Map.of("systemCode", "FA (3)", "schemaVersion", "1-0E", "value", "FA"));
        body.put("batchFile", Map.of("fileSize", size, "fileParts", parts));
        body.put("encryption", crypto.getEncryption());
        // Any status other than 201 Created makes call throw with the response text.
        JsonObject r = call("POST", "/sessions/batch", GSON.toJson(body).getBytes(StandardCharsets.UTF_8), HttpStatus.rscPcKSeF_HTTP_CREATED.getCode()).getAsJsonObject();
        SubmitResult result = new SubmitResult();
        result.referenceNumber = r.get("referenceNumber").getAsString();
        JsonArray requests = r.getAsJsonArray("partUploadRequests");
        result.partUploads = new PartUpload[requests.size()];
        // Upload requests are paired with partNames by index i. A request beyond the last name
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < requests.size(); i++) {
            result.partUploads[i] = GSON.fromJson(requests.get(i), PartUpload.class);
            // The local path replaces any file name taken from the response.
            result.partUploads[i].fileName = partNames[i];
        }
        return result;
    }

    public UploadPartResult uploadPart(PartUpload upload, String partName) throws Exception {
        // Uses the URL and method that KSeF gave for this part, without the bearer token that send
        // adds, and allows 120 s for the transfer.
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(upload.url)).timeout(Duration.ofSeconds(120))
                .method(upload.method, HttpRequest.BodyPublishers.ofByteArray(Files.readAllBytes(Paths.get(partName)))).build(), HttpResponse.BodyHandlers.ofString());
        UploadPartResult result = new UploadPartResult();
        // A status of 201 or 200 counts as success. Any other status is logged with the body and
        // reported as failure instead of thrown.
        result.success = r.statusCode() == HttpStatus.rscPcKSeF_HTTP_CREATED.getCode() || r.statusCode() == HttpStatus.rscPcKSeF_HTTP_OK.getCode();
        if (!result.success) {
            certificateStore.log(Level.WARNING, "ExportService|Wysylka czesci " + partName + ": [" + r.statusCode() + "] " + r.body());
        }
        return result;
    }

    public void closeSession(String referenceNumber) throws Exception {
        // Expects 204 No Content; call then returns null, which is ignored.
        call("POST", "/sessions/batch/" + referenceNumber + "/close", null, HttpStatus.rscPcKSeF_HTTP_NO_CONTENT.getCode());
    }

    public PollResult pollStatus(String referenceNumber) throws Exception {
        JsonObject status = call("GET", "/sessions/" + referenceNumber, null, HttpStatus.rscPcKSeF_HTTP_OK.getCode()).getAsJsonObject().getAsJsonObject("status");
        int code = status.get("code").getAsInt();
        // A code below 200 means processing is still running. Any other non-200 code is an error
        // carrying description and details, and only 200 leads to fetching the invoices. For
        // example, 100 gives TrwaPrzetwarzanie and 445 gives BladPrzetwarzania.
        if (code < 200) {
            return new PollResult(PollResult.Status.TrwaPrzetwarzanie, null, null);
        }
        if (code != 200) {
            return new PollResult(PollResult.Status.BladPrzetwarzania, "[" + code + "] " + status.get("description").getAsString() + " " + status.get("details"), null);
        }
        List<ExportResult> results = new ArrayList<>();
        for (JsonElement e : call("GET", "/sessions/" + referenceNumber + "/invoices", null, HttpStatus.rscPcKSeF_HTTP_OK.getCode()).getAsJsonObject().getAsJsonArray("invoices")) {
            JsonObject invoice = e.getAsJsonObject();
            String ksef = invoice.get("ksefNumber").getAsString();
            // The UPO is fetched through send rather than call, so its status is not checked and
            // the body is taken as UTF-8 text whatever it holds.
            String upo = new String(send("GET", "/sessions/" + referenceNumber + "/invoices/ksef/" + ksef + "/upo", null).body(), StandardCharsets.UTF_8);
            // Each accepted invoice gets KSeF state 1, the batch session number, the invoice's own
            // reference number and no addedToKsef value.
            results.add(new ExportResult(invoice.get("invoiceNumber").getAsString(), 1, ksef, referenceNumber, invoice.get("referenceNumber").getAsString(), null, upo));
        }
        return new PollResult(PollResult.Status.PrzetworzonaPomyslnie, null, results);
    }

    private HttpResponse<byte[]> send(String method, String path, byte[] body) throws Exception {
        SessionClient client = sessionContext.getSessionClient();
        // The base URL and access token are read from the current session client on every call.
        // The request has a 60 s timeout.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(client.getBaseUrl() + path)).timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + client.getAccessToken()).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Wywolanie KSeF; inny kod niz oczekiwany konczy sie wyjatkiem z trescia odpowiedzi. */
    private JsonElement call(String method, String path, byte[] body, int expected) throws Exception {
        HttpResponse<byte[]> r = send(method, path, body);
        String text = new String(r.body(), StandardCharsets.UTF_8);
        // The expected code is matched exactly, so, for example, 200 where 201 is expected also
        // throws.
        if (r.statusCode() != expected) {
            throw new Exception("KSeF " + method + " " + path + ": [" + r.statusCode() + "] " + text);
        }
        // An empty body returns null instead of going to the parser.
        return text.isEmpty() ? null : JsonParser.parseString(text);
    }
}
