/*
 * Holds the outcome of one invoice sent to KSeF: document number, state, KSeF number, session
 * identifiers, the addedToKsef text and the UPO document. All of these are fixed by the
 * constructor and read through getters.
 */
package unnamed;

/** Wynik przyjecia jednej faktury wyslanej do KSeF. */
public class ExportResult implements ResultPart {
    /** Sposob wysylki faktury. */
    public enum SendMode {
        Online(0), Batch(1);
        private final int code;
        SendMode(int code) { this.code = code; }
        public int getCode() { return code; }
    }

    private String docNumber;
    private Integer ksefState;
    /**
     * Neither the constructor nor any method changes this field, so every result reports Batch.
     */
    private SendMode sendMode = SendMode.Batch;
    private String ksefNumber;
    private String sessionNumber;
    private String sendSessionId;
    private String addedToKsef;
    private String upo;

    /**
     * Arguments are assigned to the fields in the same order; any of them may be null, as the
     * export service passes for addedToKsef.
     */
    public ExportResult(String docNumber, Integer ksefState, String ksefNumber, String sessionNumber, String sendSessionId, String addedToKsef, String upo) {
        this.docNumber = docNumber;
        this.ksefState = ksefState;
        this.ksefNumber = ksefNumber;
        this.sessionNumber = sessionNumber;
        this.sendSessionId = sendSessionId;
        this.addedToKsef = addedToKsef;
        this.upo = upo;
    }

    public String getDocNumber() { return docNumber; }
    public Integer getKsefState() { return ksefState; }
    public SendMode getSendMode() { return sendMode; }
    public String getKsefNumber() { return ksefNumber; }
    public String getSessionNumber() { return sessionNumber; }
    public String getSendSessionId() { return sendSessionId; }
    public String getAddedToKsef() { return addedToKsef; }
    public String getUpo() { return upo; }
}
