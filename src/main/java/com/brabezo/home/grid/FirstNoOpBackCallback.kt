/*
 * Back callback that starts disabled and does nothing when invoked.
 */
package com.brabezo.home.grid

import androidx.activity.OnBackPressedCallback

class FirstNoOpBackCallback internal constructor() : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        // No-op
    }
}
