/*
 * Keeps at most one RMS record store open in a static field shared by every call. openStore opens
 * or creates it, readRecord and saveRecord's write need it open, and closeStore releases it so the
 * next openStore reopens.
 */
package app.sms;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
  private static RecordStore store = null;
  
  
  /**
   * time and onetime are stored as single bytes, so values outside -128..127 wrap; the record with
   * this id is overwritten when the store has records, else one is appended.
   */
  static void saveRecord(int id,int time,int onetime){
	  	System.out.println("savetime: "+time);
	  	openStore("sanguo_uc_91", 36, null);
	    byte data[] = new byte[]{(byte)time,(byte) onetime};
	    try {
            if (store!=null) {
               if (store.getNumRecords() > 0) {
                  store.setRecord(id, data, 0, data.length);
               } else {
                  store.addRecord(data, 0, data.length);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         
        closeStore();
  }
  
  public static void openStore(String name, int count, byte[][] records) {
      try {
         if (store == null || !store.getName().equals(name)) {
            store = RecordStore.openRecordStore(name, true);
            // A new store gets count two-byte zero records, so ids 1 to count are addressable at
            // once by setRecord and getRecord.
            if (store.getNumRecords() == 0) {
               byte[] empty = new byte[2];
               for(int i = 0; i < count; ++i) {
                  store.addRecord(empty, 0, empty.length);
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void closeStore() {
      if (store!=null) {
         try {
            store.closeRecordStore();
            store = null;
            System.gc();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
    }
   
   public static byte[] readRecord(int id) {
	      try {
	         if (store != null && store.getNumRecords() > 0) {
	            byte[] record;
	            return record = store.getRecord(id);
	         }
	      } catch (Exception e) {
	         e.printStackTrace();
	      }

	      return null;
	   }
}
