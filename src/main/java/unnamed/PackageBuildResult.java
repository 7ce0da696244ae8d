package unnamed;

/** Wynik budowy paczki eksportu: jej czesci. */
public class PackageBuildResult {
    public PartUpload[] partUploads;
}
