/*
 * Callbacks that AttachmentMenu invokes for its camera, media and document choices.
 */
package ui.attachments

interface AttachmentActions {
    fun onSelectDocumentClicked()
    fun onSelectMediaClicked()
    fun onTakePhotoClicked()
}
