/*
 * Adds no behaviour to the browser-helper DelegationService; onCreate only calls the parent.
 */
package com.valritro.app;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
