package helper

/** The server's new-user flag: 1 for a new user, 0 otherwise. */
object NewFlagHelper {
    fun toFlag(isNewUser: Boolean): Int = if (isNewUser) 1 else 0
}
