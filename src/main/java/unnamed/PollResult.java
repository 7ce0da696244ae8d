package unnamed;

import java.util.List;

/** Stan sesji wsadowej eksportu i wyniki jej faktur. */
public class PollResult {
    /** Stan przetwarzania paczki w KSeF. */
    public enum Status { TrwaPrzetwarzanie, PrzetworzonaPomyslnie, BladPrzetwarzania }

    private final Status status;
    private final String message;
    private final List<ExportResult> results;

    public PollResult(Status status, String message, List<ExportResult> results) {
        this.status = status;
        this.message = message;
        this.results = results;
    }

    public Status getStatus() { return status; }
    public String getMessage() { return message; }
    public List<ExportResult> getResults() { return results; }
}
