/*
 * Holds purchases keyed by SKU; addPurchase is package-private, so only code in this package fills
 * it, and callers read one purchase by SKU or list SKUs by item type.
 */
package com.cyvatra.framework.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The items the user owns, by SKU. */
public class Inventory {
    /**
     * LinkedHashMap keeps insertion order for getAllOwnedSkus; a second purchase with the same SKU
     * replaces the first.
     */
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType))
                skus.add(p.getSku());
        }
        return skus;
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
