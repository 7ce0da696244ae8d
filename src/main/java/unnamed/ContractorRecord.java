/*
 * Builds a record with key columns KontrId and Znaczenie plus a Tekst column, filled from a
 * DefaultValueSource. Cloning creates a fresh default record and copies this record's values into
 * it.
 */
package unnamed;

import java.util.HashMap;

public class ContractorRecord
  extends RecordBase
  implements Cloneable
{
  private static String[] keyNames = new String[]{"KontrId", "Znaczenie"};
  private static String descriptionName = "KontrOpis";
  
  public ContractorRecord()
  {
    populate(new DefaultValueSource());
  }
  
  private void populate(ValueSource source)
  {
    valueMap = new HashMap<>();
    addKeyColumn("KontrId", source);
    addKeyColumn("Znaczenie", source);
    addColumn("Tekst", source);
    
    super.completeSetup();
  }
  
  @Override
  public Object clone()
  {
    ContractorRecord result = new ContractorRecord();
    
    // The copy goes into a map that populate has already filled with the new record's defaults.
    super.copyValuesTo(result.valueMap);
    
    return result;
  }
}
