package ngo82.ir.bazar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What queryInventoryAsync found: the user's verified purchases and the store's details (JSON) of
 * the skus asked about, both by sku.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();
    Map<String, String> mSkuDetailsMap = new LinkedHashMap<>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /**
     * The store's JSON description of sku, or null when the store gave none.
     */
    public String getSkuDetails(String sku) {
        return mSkuDetailsMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(String sku, String json) {
        mSkuDetailsMap.put(sku, json);
    }
}
