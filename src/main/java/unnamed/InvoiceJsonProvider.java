package unnamed;

/** Faktury z bazy do paczki eksportu. */
public interface InvoiceJsonProvider extends PackageSource {
}
