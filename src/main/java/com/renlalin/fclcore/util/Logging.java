/*
 * Shares one java.util.logging logger named FCL across the app.
 */
package com.renlalin.fclcore.util;

import java.util.logging.Logger;

public final class Logging {
    public static final Logger LOG = Logger.getLogger("FCL");

    private Logging() {
    }
}
