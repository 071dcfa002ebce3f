/*
 * Collects PurchaseBookRecord entries in a serializable holder whose list is created only on the
 * first add, as a synchronized ArrayList. Records can be removed either by book id and item id or
 * by passing the record itself.
 */
package com.lanbenor.aireader.ui.adapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseBookRecordList implements Serializable {
    List<PurchaseBookRecord> purchaseBookRecordList;
    
    /**
     * Returns the list itself, or null if nothing has ever been added.
     */
    public List<PurchaseBookRecord> getPurchaseBookRecordList() {
        return purchaseBookRecordList;
    }
    
    public void add (PurchaseBookRecord purchaseBookRecord) {
        if (purchaseBookRecordList == null) {
            // The list is created on first use, so a holder that never had anything added
            // serializes with a null list.
            purchaseBookRecordList = Collections.synchronizedList(new ArrayList<PurchaseBookRecord>());
        }
        
        purchaseBookRecordList.add(purchaseBookRecord);
    }
    
    /**
     * Builds the record from its four values and appends it through the single-record add.
     */
    public void add (long bookId, long itemId, long price, int selectedFeeMode) {
        PurchaseBookRecord purchaseBookRecord = new PurchaseBookRecord(bookId, itemId, price, selectedFeeMode);
        
        add(purchaseBookRecord);
    }
    
    /**
     * Removes only the first record whose book id and item id both match; null entries are
     * skipped, and nothing happens when no record matches or no list exists yet.
     */
    public void remove(long bookId, long itemId) {
        if (purchaseBookRecordList != null) {
            for (int i = 0; i < purchaseBookRecordList.size(); i++) {
                PurchaseBookRecord purchaseBookRecord = purchaseBookRecordList.get(i);
                if (purchaseBookRecord != null) {
                    if (purchaseBookRecord.getBookId() == bookId && purchaseBookRecord.getItemId() == itemId) {
                        purchaseBookRecordList.remove(i);
                        break;
                    }
                } 
            }
        }
    }
    
    public void remove(PurchaseBookRecord purchaseBookRecord) {
        if (purchaseBookRecordList != null) {
            // Matching follows PurchaseBookRecord's equals, as List.remove(Object) does.
            purchaseBookRecordList.remove(purchaseBookRecord);
        }
    }
}
