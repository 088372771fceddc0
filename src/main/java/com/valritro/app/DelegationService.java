package com.valritro.app;

import delegation.BaseDelegationService;

/**
 * Adds nothing of its own; onCreate only runs the base service's setup.
 */
public class DelegationService extends BaseDelegationService {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
