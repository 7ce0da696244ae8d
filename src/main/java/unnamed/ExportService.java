package unnamed;

/** Eksport paczek faktur do KSeF w sesji wsadowej. */
public class ExportService {
    private final SessionContext sessionContext;
    private final CertificateStore certificateStore;

    public ExportService(SessionContext sessionContext, CertificateStore certificateStore) {
        this.sessionContext = sessionContext;
        this.certificateStore = certificateStore;
    }

    public PackageBuildResult createPackages(PackageSource source, String uuid, String dir) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }

    public SubmitResult submitPackages(String[] partNames) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }

    public UploadPartResult uploadPart(PartUpload upload, String partName) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }

    public void closeSession(String referenceNumber) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }

    public PollResult pollStatus(String referenceNumber) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }
}
