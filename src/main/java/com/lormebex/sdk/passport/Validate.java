/*
 * Two argument guards that throw at once: notNull rejects only null, with a NullPointerException,
 * and notNullOrEmpty rejects null or empty text, with an IllegalArgumentException; each message
 * names the argument.
 */
package com.lormebex.sdk.passport;

import android.text.TextUtils;

/**
 * Argument checks of the passport classes.
 */
final class Validate {

    static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }

    static void notNullOrEmpty(String arg, String name) {
        if (TextUtils.isEmpty(arg)) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null or empty");
        }
    }
}
