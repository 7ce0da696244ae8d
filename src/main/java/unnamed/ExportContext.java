package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Numery dokumentow zlecenia eksportu i ich DokId, do zapisu wynikow. */
public class ExportContext implements ResultWriter {
    private final Map<String, Integer> docIds = new HashMap<>();

    public void put(String docNumber, Integer docId) {
        docIds.put(docNumber, docId);
    }

    public Integer findDocId(String docNumber) {
        return docIds.get(docNumber);
    }
}
