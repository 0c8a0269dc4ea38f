/*
 * Offers a logging setup hook whose body performs no work at all.
 */
package com.fendabex.peltevex.util;

import android.app.Activity;

public class LogHelper {

    // Intentionally does nothing.
    public static void configureLogbackDirectly(Activity activity, boolean shallAddLogFileAppender) {

    }
}
