/*
 * Describes one invoice import order: its processing stage, package and part counters, the export
 * parts and the authorization settings. Settings and the part list travel as JSON text through one
 * shared Gson, and setPayload and setParamsJson both replace settings entirely. getPackageListJson
 * yields "null" while parts is unset.
 */
package unnamed;

import com.google.gson.Gson;

/** Zlecenie importu faktur z KSeF. */
public class QueryTask extends OrderBase {
    private static final Gson GSON = new Gson();

    public ProcessingStatus status;
    public Integer packageCount = 0;
    public Integer processedCount = 0;
    public PartInfo[] parts;
    public int partsDone;
    public int partsTotal;
    private AuthParams settings = new AuthParams();

    public QueryTask() {
        // Every order built here is marked as a batch invoice import.
        taskKind = TaskKind.ktzImpWsadFaktur;
    }

    public AuthParams getSettings() {
        return settings;
    }

    public void setSettings(AuthParams settings) {
        this.settings = settings;
    }

    public void setPayload(String json) {
        // An empty string parses to null with Gson, which leaves settings null.
        settings = GSON.fromJson(json, AuthParams.class);
    }

    public String getParamsJson() {
        return GSON.toJson(settings);
    }

    public void setParamsJson(String json) {
        setPayload(json);
    }

    public String getPackageListJson() {
        return GSON.toJson(parts);
    }

    public void setPackageListJson(String json) {
        parts = GSON.fromJson(json, PartInfo[].class);
    }
}
