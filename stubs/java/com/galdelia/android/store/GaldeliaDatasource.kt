// Stand-in for the Galdelia analytics SDK (com.galdelia.android): where it keeps the user profile (JSON).
package com.galdelia.android.store

interface GaldeliaDatasource {
    fun getUserProfileData(): String?
    fun setUserProfileData(json: String)
}
