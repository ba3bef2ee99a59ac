/*
 * Shows a bottom-sheet dialog with three attachment choices (camera, media and document), labelled
 * from a list of titles. Tapping a choice calls the matching AttachmentActions method and then
 * dismisses the sheet. The constructor looks up, labels and wires the views, so the sheet is ready
 * as soon as it is built.
 */
package ui.attachments

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import zendesk.commonui.R

class AttachmentMenu(
    context: Context,
    titles: List<String>,
    action: AttachmentActions
) : BottomSheetDialog(context) {

    /**
     * These are nullable because findViewById returns null when the layout has no view with that
     * id; every later use goes through ?. and silently skips a missing view.
     */
    private var cameraOption: TextView? = null
    private var mediaOption: TextView? = null
    private var documentOption: TextView? = null

    init {
        setContentView(R.layout.zui_view_attachment_menu)
        cameraOption = findViewById(R.id.menu_item_camera)
        mediaOption = findViewById(R.id.menu_item_media)
        documentOption = findViewById(R.id.menu_item_document)
        // This must come after the three lookups above; run earlier, the fields would still be
        // null and neither titles nor listeners would be applied.
        setMenuTitles(titles)
        bindClickListeners(action)
        setCancelable(true)
    }

    private fun bindClickListeners(action: AttachmentActions) {
        cameraOption?.setOnClickListener { handleTakePhoto(action, this, it) }
        mediaOption?.setOnClickListener { handleSelectMedia(action, this, it) }
        documentOption?.setOnClickListener { handleSelectDocument(action, this, it) }
    }

    private fun setMenuTitles(menuTitles: List<String>) {
        // Titles map by position: 0 is camera, 1 is media, 2 is document. With a two-item list,
        // the document entry keeps the layout's own text, and items past index 2 are ignored.
        menuTitles.getOrNull(0)?.let { d -> cameraOption?.text = d }
        menuTitles.getOrNull(1)?.let { d -> mediaOption?.text = d }
        menuTitles.getOrNull(2)?.let { d -> documentOption?.text = d }
    }

    /**
     * Skips show() when the sheet is already visible, so repeated calls leave an open sheet as it
     * is.
     */
    fun showIfNotShowing() {
        if (!isShowing) {
            show()
        }
    }

    companion object {
        /**
         * Each handler runs the caller's action before dismissing, so the action is invoked while
         * the sheet is still showing.
         */
        private fun handleTakePhoto(action: AttachmentActions, menu: AttachmentMenu, view: View) {
            action.onTakePhotoClicked()
            menu.dismiss()
        }

        private fun handleSelectMedia(action: AttachmentActions, menu: AttachmentMenu, view: View) {
            action.onSelectMediaClicked()
            menu.dismiss()
        }

        private fun handleSelectDocument(action: AttachmentActions, menu: AttachmentMenu, view: View) {
            action.onSelectDocumentClicked()
            menu.dismiss()
        }
    }
}
