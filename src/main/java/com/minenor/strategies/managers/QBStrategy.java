package com.minenor.strategies.managers;

import com.minenor.MyApplication;
import com.minenor.strategies.consts.Flavor;

import java.util.Locale;

/**
 * QuickBlox credentials derived from the backend (Mongo) id, so the same user always gets the
 * same chat account. Flavors that call each other (a flavor and its VIP build) share one scheme.
 */
public class QBStrategy {

    private static String prefix() {
        Flavor flavor = MyApplication.getFlavor();
        switch (flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
                return "lollipop";
            case MEETWO:
            case MEETWO_VIP:
                return "meetwo";
            default:
                return flavor.name().toLowerCase(Locale.US);
        }
    }

    public static String getProperQBLoginFromMongoId(String mongoId) {
        return prefix() + "_" + mongoId;
    }

    public static String getProperQBPasswordFromMongoId(String mongoId) {
        // Reversed id behind the prefix: stable and at least 8 characters for a 24-char Mongo id
        return prefix() + "_" + new StringBuilder(mongoId).reverse().toString();
    }
}
