package com.minenor;

import com.minenor.strategies.consts.Flavor;

/** MyApplication with the flavor setting taken from the system property "flavor" when one is given. */
public class FlavorApplication extends MyApplication {

    @Override
    public void onCreate() {
        String name = System.getProperty("flavor");
        flavor = name == null || name.isEmpty() ? null : Flavor.valueOf(name);
        super.onCreate();
    }
}
