package unnamed;

/** Zrodlo faktur do paczki eksportu, zamykane po uzyciu. */
public interface PackageSource extends AutoCloseable {
    @Override
    void close();
}
