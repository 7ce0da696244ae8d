package unnamed;

/** Kursor po zasobach faktur do eksportu, zamykany po uzyciu. */
public interface ResourceCursor extends InvoiceJsonProvider {
	@Override
	void close();
}
