/*
 * Supplies the spName UPLOAD_FILE as a single SpKey instance.
 */
package app.spconfig

object UploadFileKey : SpKey(
    spName = "UPLOAD_FILE"
)
