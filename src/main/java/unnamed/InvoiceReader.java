/*
 * Reads a downloaded part file as a JSON array and hands out one InvoiceRecord per element. open
 * must run before next, and after close, next returns null.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/**
 * Czyta plik pobranej (odszyfrowanej) czesci paczki KSeF: tablice JSON faktur z metadanymi i
 * trescia XML.
 */
public class InvoiceReader implements InvoiceStream {
    private final CertificateStore store;
    private final String fileName;
    private JsonArray items;
    private int index;

    public InvoiceReader(CertificateStore store, String fileName, KsefMode mode, boolean sandbox) {
        this.store = store;
        this.fileName = fileName;
    }

    public void open() {
        try {
            // Any read or parse failure, including a top-level value that is not an array, is
            // logged and replaced by an empty array, so next then returns null at once instead of
            // throwing.
            items = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (Exception e) {
            store.log(Level.WARNING, "InvoiceReader|Blad odczytu pliku paczki " + fileName + ": " + e.getMessage());
            items = new JsonArray();
        }
        index = 0;
    }

    @Override
    public InvoiceRecord next() throws Exception {
        if (items == null || index >= items.size()) {
            return null;
        }
        // Advances the index after reading, so each element is turned into a record exactly once.
        return new InvoiceRecord(items.get(index++).getAsJsonObject());
    }

    @Override
    public void close() {
        items = null;
    }
}
