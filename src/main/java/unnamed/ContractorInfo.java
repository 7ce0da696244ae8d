package unnamed;

/** Kontrahent znaleziony w bazie. */
public class ContractorInfo {
	public Integer id;
	public String name;
	public String nip;
}
