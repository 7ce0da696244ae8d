/*
 * Maps one DokDlugiZasob row that links a document to a resource. The composite key is DokId plus
 * ZasobId, and the link kind is in Rodzaj. prepare must run before isAvailable gives a real
 * answer, and listForDoc loads all links of one document.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;

/** Powiazanie dokumentu z dlugim zasobem (tablica DokDlugiZasob: DokId, ZasobId, Rodzaj). */
public class DocResourceRecord extends RecordBase {
	/**
	 * This field is static, so one result is shared by every instance and caller; it stays false
	 * until prepare has run.
	 */
	private static boolean available;

	public DocResourceRecord() {
		this(new DefaultValueSource());
	}

	private DocResourceRecord(ValueSource source) {
		tableName = "DokDlugiZasob";
		addKeyColumn("DokId", source);
		addKeyColumn("ZasobId", source);
		addColumn("Rodzaj", source);
	}

	public static void prepare(DbConnection c, boolean transactionOn) {
		available = c.tableExists("DokDlugiZasob");
	}

	public static boolean isAvailable() {
		return available;
	}

	public static ArrayList listForDoc(DbConnection c, Integer docId, boolean transactionOn) throws SQLException {
		ArrayList result = new ArrayList();
		// Sorted by ZasobId so callers get the links in a stable order; the list is empty when the
		// document has none.
		for (ValueSource row : loadRows(c, "select DokId, ZasobId, Rodzaj from DokDlugiZasob where DokId=:p0 order by ZasobId", docId)) {
			result.add(new DocResourceRecord(row));
		}
		return result;
	}

	public int getKind() { return getInt("Rodzaj"); }
	public Integer getResourceId() { return getInt("ZasobId"); }
	public void setDocId(Integer docId) { set("DokId", docId); }
	public void setResourceId(Integer resourceId) { set("ZasobId", resourceId); }
	public void setKind(int kind) { set("Rodzaj", kind); }
}
