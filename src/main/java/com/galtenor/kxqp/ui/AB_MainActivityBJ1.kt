/*
 * Subclasses MainActivity without adding members, so all behavior is inherited.
 */
package com.galtenor.kxqp.ui

import com.brabezo.home.grid.MainActivity

class AB_MainActivityBJ1 : MainActivity()
