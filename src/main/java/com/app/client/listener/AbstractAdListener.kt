package com.app.client.listener

/** The outcome of LoginUtils.checkLogin; each is optional. */
open class AbstractAdListener {
    open fun onLoginSucceeded() {}
    open fun onLoginFailed() {}
    open fun onLoginCancelled() {}
}
