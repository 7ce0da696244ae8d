package unnamed;

/** Wynik przetworzenia jednej faktury paczki (ExportResult). */
public interface ResultPart {
}
