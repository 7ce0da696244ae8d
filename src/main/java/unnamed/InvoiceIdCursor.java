/*
 * Holds an invoice source, a required array of document ids and a position that starts at zero,
 * for walking those ids as a closable cursor.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

class InvoiceIdCursor implements ResourceCursor {
   private InvoiceSource source;
   private Integer[] documentIds;
   private int index;

   public InvoiceIdCursor(InvoiceSource source, Integer[] documentIds) {
      this.source = source;
      this.documentIds = documentIds;
      Objects.requireNonNull(documentIds, "[TFaktJsonProvider] listaDokId nie moze byc null");
      this.index = 0;
   }

   @Override
   public void close() {
      // Clearing the source after release makes a second close do nothing.
      if (this.source != null) {
         this.source.release();
         this.source = null;
      }

   }

   /** Nastepna faktura: numer dokumentu i tresc XML z zasobu faktury do eksportu; null na koncu. */
   @Override
   public Map<String, String> next() throws Exception {
      if (this.index >= this.documentIds.length) {
         return null;
      }
      Integer id = this.documentIds[this.index++];
      DbConnection connection = this.source.getConnection();
      Map<String, String> invoice = new LinkedHashMap<>();
      invoice.put("invoiceNumber", DocRecord.load(id, connection, false).getNumber());
      for (Object o : DocResourceRecord.listForDoc(connection, id, false)) {
         DocResourceRecord resource = (DocResourceRecord) o;
         if (resource.getKind() == DocPartKind.dokdzFakturaDoEksportu.getCode()) {
            invoice.put("content", ResourceTextRecord.readText(connection, resource.getResourceId(), false));
         }
      }
      return invoice;
   }
}
