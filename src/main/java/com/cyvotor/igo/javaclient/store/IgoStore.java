package com.cyvotor.igo.javaclient.store;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

/**
 * The store functors. This build has no billing service: nothing is purchased, and a purchase
 * always reports that it did not happen.
 */
public enum IgoStore implements IFunctorCollection {
    INSTANCE;

    private static final String logname = "IgoStore";

    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.store.isPurchased", this, "isPurchased");
        androidGo.registerFunctor("android.store.purchase", this, "purchase");
    }

    public boolean isPurchased(String sku) {
        return false;
    }

    public void purchase(String sku) {
        DebugLogger.D2(logname, "billing is unavailable, " + sku + " not purchased");
        AndroidGo.getInstance().callUI("sc_on_purchase_result", null, sku, false);
    }
}
