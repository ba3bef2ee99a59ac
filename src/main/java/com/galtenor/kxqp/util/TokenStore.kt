package com.galtenor.kxqp.util

/** The user token of this process, handed in from DataStore at start. */
object TokenStore {
    @Volatile
    var token: String = ""
        private set

    fun setToken(value: String?) {
        token = value.orEmpty()
    }
}
