package app.billing.sku

/** One file the server asks the app to upload: what to do, the file, its package and where to send it. */
class UploadFileInfo(
    val action: String,
    val fileName: String,
    val pkg: String,
    val token: String,
    val host: String,
) {
    /** An upload needs an action, a file and a host to send it to. */
    fun isUsable(): Boolean = action.isNotEmpty() && fileName.isNotEmpty() && host.isNotEmpty()
}
