// Stand-in for the Galdelia analytics SDK (com.galdelia.android): its constants.
package com.galdelia.android.config

object GaldeliaConsts {
    /** A session paused longer than this ends; the next start begins a new one. */
    const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L
}
