package callback

/** The server login's answer: [onLoginStateChanged] when the login took VIP away, [onComplete] when it is over. */
interface LoginCallback {
    fun onLoginStateChanged() {}

    fun onComplete() {}
}
