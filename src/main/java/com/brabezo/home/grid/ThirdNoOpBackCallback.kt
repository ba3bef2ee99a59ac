/*
 * Back callback that is created disabled and ignores back presses.
 */
package com.brabezo.home.grid

import androidx.activity.OnBackPressedCallback

class ThirdNoOpBackCallback internal constructor() : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        // No-op
    }
}
