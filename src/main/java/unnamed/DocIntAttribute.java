/*
 * Maps one DokWartosc row: a numeric attribute keyed by document id and attribute type. A new
 * instance starts with every column null and is filled through the setters.
 */
package unnamed;

/** Atrybut liczbowy dokumentu (tablica DokWartosc: DokId, Znaczenie, Wartosc). */
public class DocIntAttribute extends RecordBase {

	public DocIntAttribute() {
		ValueSource source = new DefaultValueSource();
		tableName = "DokWartosc";
		addKeyColumn("DokId", source);
		addKeyColumn("Znaczenie", source);
		addColumn("Wartosc", source);
	}

	public void setDocId(Integer docId) { set("DokId", docId); }
	public void setAttrType(int type) { set("Znaczenie", type); }
	public void setValue(Integer value) { set("Wartosc", value); }
}
