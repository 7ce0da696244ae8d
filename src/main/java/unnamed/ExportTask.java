/*
 * Holds an export task's invoice ids, upload parts and current part index in a nested State
 * object. That object is turned into JSON and back with one shared Gson instance, so the whole
 * progress travels as a single parameter string. The constructor fixes the task kind, copyFrom
 * seeds the ids from request parameters, and the getters and setters read and write State
 * directly.
 */
package unnamed;

import com.google.gson.Gson;

/** Zlecenie eksportu faktur do KSeF. */
public class ExportTask extends OrderBase {
    private static final Gson GSON = new Gson();

    /** Stan zlecenia zapisywany jako JSON parametrow zlecenia. */
    private static class State {
        Integer[] invoiceIds = new Integer[0];
        PartUpload[] partUploads = new PartUpload[0];
        int partIndex;
    }

    public ExportStatus status;
    private State state = new State();

    public ExportTask() {
        taskKind = TaskKind.ktzEkspWsadFaktur;
    }

    public void copyFrom(ExportParams params) {
        // A null id array in the parameters leaves the current array in place, which starts out
        // empty.
        if (params.getInvoiceIds() != null) {
            state.invoiceIds = params.getInvoiceIds();
        }
    }

    public Integer[] getInvoiceIds() { return state.invoiceIds; }
    public Integer[] getDocIds() { return state.invoiceIds; }
    public PartUpload[] getPartUploads() { return state.partUploads; }
    public void setPartUploads(PartUpload[] partUploads) { state.partUploads = partUploads; }
    public int getPartIndex() { return state.partIndex; }
    public void setPartIndex(int partIndex) { state.partIndex = partIndex; }

    public String[] getPartNames() {
        String[] names = new String[state.partUploads.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = state.partUploads[i].fileName;
        }
        return names;
    }

    public String getParamsJson() { return GSON.toJson(state); }
    /**
     * Replaces State as a whole, so the parts and part index set earlier are dropped in favour of
     * those in the JSON.
     */
    public void setParamsJson(String json) { state = GSON.fromJson(json, State.class); }
}
