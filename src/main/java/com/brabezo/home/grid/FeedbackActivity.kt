package com.brabezo.home.grid

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.manage.ToastUtil
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseActivity
import ui.attachments.AttachmentActions
import ui.attachments.AttachmentMenu
import ui.attachments.MediaSelectionListener
import ui.attachments.PermissionHelper

/**
 * The feedback form: what happened, a reply address, and attachments (a photo taken now, photos
 * or videos, documents). Sending hands it all to the user's mail or messaging app.
 */
class FeedbackActivity : BaseActivity(), AttachmentActions, MediaSelectionListener {
    private val attachments = ArrayList<Uri>()
    private val permissionHelper by lazy { PermissionHelper(this) }
    private var photoUri: Uri? = null
    private lateinit var attach: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        findViewById<TextView>(R.id.tv_title).setText(R.string.feedback)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        attach = findViewById(R.id.tv_attach)
        attach.setOnClickListener { AttachmentMenu(this, emptyList(), this).showIfNotShowing() }
        findViewById<View>(R.id.tv_submit).setOnClickListener { submit() }
        showAttachments()
    }

    private fun submit() {
        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        if (content.isEmpty()) {
            ToastUtil.show(this, R.string.feedback_prompt)
            return
        }
        val address = findViewById<EditText>(R.id.et_address).text.toString().trim()
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback))
            .putExtra(Intent.EXTRA_TEXT, if (address.isEmpty()) content else "$content\n\n$address")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(attachments))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.feedback)))
        ToastUtil.show(this, R.string.feedback_success_tips)
        finish()
    }

    override fun onSelectDocumentClicked() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, REQUEST_PICK)
    }

    override fun onSelectMediaClicked() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, REQUEST_PICK)
    }

    override fun onTakePhotoClicked() {
        if (permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            takePhoto()
        } else {
            permissionHelper.requestPermission(Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION)
        }
    }

    private fun takePhoto() {
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues()) ?: return
        photoUri = uri
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri), REQUEST_PHOTO)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_PHOTO) photoUri?.let { contentResolver.delete(it, null, null) }
            return
        }
        when (requestCode) {
            REQUEST_PICK -> {
                val clip = data?.clipData
                val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOf(data?.data)
                onMediaSelected(uris)
            }
            REQUEST_PHOTO -> photoUri?.let { onPhotoTaken(it) }
        }
    }

    override fun onMediaSelected(uris: List<Uri?>) {
        attachments.addAll(uris.filterNotNull())
        showAttachments()
    }

    override fun onPhotoTaken(inputUriPhotoTaken: Uri) {
        attachments.add(inputUriPhotoTaken)
        showAttachments()
    }

    private fun showAttachments() {
        attach.text = if (attachments.isEmpty()) getString(R.string.feedback_detail) else "${getString(R.string.feedback_detail)} (${attachments.size})"
    }

    companion object {
        private const val REQUEST_PICK = 1
        private const val REQUEST_PHOTO = 2
        private const val REQUEST_CAMERA_PERMISSION = 3
    }
}
