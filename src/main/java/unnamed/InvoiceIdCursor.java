/*
 * Holds an invoice source, a required array of document ids and a position that starts at zero,
 * for walking those ids as a closable cursor.
 */
package unnamed;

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
}
