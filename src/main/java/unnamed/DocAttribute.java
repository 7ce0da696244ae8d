/*
 * Maps one DokOpis row, keyed by document id and attribute type, that holds a text value. A new
 * instance starts with all columns null. findByValue builds one instance for each row whose type
 * and text both match.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;

/** Atrybut tekstowy dokumentu (tablica DokOpis: DokId, Znaczenie, Tekst). */
public class DocAttribute extends RecordBase {

	public DocAttribute() {
		this(new DefaultValueSource());
	}

	private DocAttribute(ValueSource source) {
		tableName = "DokOpis";
		addKeyColumn("DokId", source);
		addKeyColumn("Znaczenie", source);
		addColumn("Tekst", source);
	}

	public static ArrayList findByValue(DbConnection c, int type, String value, boolean transactionOn) throws SQLException {
		ArrayList result = new ArrayList();
		// The list is empty when nothing matches, and the rows come back in no set order.
		for (ValueSource row : loadRows(c, "select DokId, Znaczenie, Tekst from DokOpis where Znaczenie=:p0 and Tekst=:p1", type, value)) {
			result.add(new DocAttribute(row));
		}
		return result;
	}

	public int getDocId() { return getInt("DokId"); }
	public void setDocId(Integer docId) { set("DokId", docId); }
	public void setAttrType(int type) { set("Znaczenie", type); }
	public void setValue(String value) { set("Tekst", value); }
}
