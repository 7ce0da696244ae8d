/*
 * Maps one DokKontr row, which links a document, its single key column, to a contractor id; all
 * columns start null.
 */
package unnamed;

/** Kontrahent dokumentu (tablica DokKontr: DokId, KontrId). */
public class DocLink extends RecordBase {

	public DocLink() {
		ValueSource source = new DefaultValueSource();
		tableName = "DokKontr";
		addKeyColumn("DokId", source);
		addColumn("KontrId", source);
	}

	public void setDocId(Integer docId) { set("DokId", docId); }
	public void setContractorId(Integer contractorId) { set("KontrId", contractorId); }
}
