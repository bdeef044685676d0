/*
 * Holds one advertising-data element, with its length and type as two-digit hex text, and flags
 * whether the type marks manufacturer or service data.
 */
package tw.com.jalvibex.debugger.scan;

import java.util.UUID;

public class ScanAdvItem{
        public String Len;
        public String AD;
        public String Data;
        public boolean isManufacuredData;
        public boolean isServiceData;
        public UUID uuid;

        public ScanAdvItem(int itemlen , int AD , String Data){
                // Example: itemlen 26 gives "0x1A".
                Len = String.format("0x%02X" , itemlen);
                this.AD = String.format("0x%02X" , AD);
                this.Data = Data;
                this.isManufacuredData = (AD == 0xff);
                this.isServiceData = (AD == 0x16 || AD == 0x20 || AD == 0x21);

        }
}
