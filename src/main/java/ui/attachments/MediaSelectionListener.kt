/*
 * Receives picked media Uris, each possibly null, or a taken photo's Uri.
 */
package ui.attachments

import android.net.Uri

internal interface MediaSelectionListener {
    fun onMediaSelected(uris: List<Uri?>)
    fun onPhotoTaken(inputUriPhotoTaken: Uri)
}
