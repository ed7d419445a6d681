/*
 * Collects verified purchases in the order they are added. Only classes in this package can add,
 * and getAllPurchases returns the live list.
 */
package com.alsalin.games.worldship.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
