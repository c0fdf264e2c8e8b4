package ngo82.ir.bazar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What queryInventoryAsync found: the user's verified purchases, by sku.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    /**
     * A copy in the order skus were first added, so callers cannot change the map through it.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    /**
     * Keyed by sku: a later purchase of the same sku replaces the earlier one but keeps its place
     * in the order.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
