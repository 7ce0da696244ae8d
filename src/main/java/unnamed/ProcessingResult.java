/*
 * Carries one status query result for an import order; processImportOrder copies its status,
 * reference, parts and detail message onto the order.
 */
package unnamed;

/**
 * Wynik monitorowania statusu przetwarzania zlecenia importu faktur.
 */
public class ProcessingResult extends BaseResult {

    /**
     * Aktualny status prztwarzania.
     */
    public ProcessingStatus status = null;

    public int attempts = 0;

    /**
     * Paczki z listą faktur do pobrania.
     */
    public PartInfo[] parts = null;
    public String taskId;
    public int invoiceCount;
}
