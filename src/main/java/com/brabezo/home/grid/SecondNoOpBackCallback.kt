/*
 * Disabled-at-start back callback whose handler has no effect.
 */
package com.brabezo.home.grid

import androidx.activity.OnBackPressedCallback

class SecondNoOpBackCallback internal constructor() : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        // No-op
    }
}
