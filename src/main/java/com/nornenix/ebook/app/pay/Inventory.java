/*
 * Holds SKU details and purchases in two maps keyed by SKU. Only code in the same package can
 * create and fill it; callers then read purchases back by SKU or collect owned SKUs by item type.
 */
package com.nornenix.ebook.app.pay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory(){

    }

    public Purchase getPurchase(String sku){
        return purchaseMap.get(sku);
    }

    List<String> getAllOwnedSkus(String itemType){
        List<String> result = new ArrayList<>();
        for(Purchase p :purchaseMap.values()){
            if(p.getItemType().equals(itemType)){
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails d){
        skuDetailsMap.put(d.getSku(), d);
    }

    /**
     * A second purchase with the same SKU replaces the first.
     */
    void addPurchase(Purchase p){
        purchaseMap.put(p.getSku(), p);
    }
}
