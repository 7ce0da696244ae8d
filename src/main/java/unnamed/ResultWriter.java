package unnamed;

/** Miejsce zapisu wynikow eksportu (ExportContext). */
public interface ResultWriter {
}
