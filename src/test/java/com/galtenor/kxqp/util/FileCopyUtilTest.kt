package com.galtenor.kxqp.util

import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileCopyUtilTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun copyMakesMissingFoldersAndRefusesWhatItCannotRead() {
        val from = tmp.newFile("a.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val dest = File(tmp.root, "x/y/b.bin")

        assertTrue(FileCopyUtil.copyFileToPath(from.path, dest.path))
        assertArrayEquals(from.readBytes(), dest.readBytes())
        assertFalse(FileCopyUtil.copyFileToPath(File(tmp.root, "missing").path, dest.path))
        assertFalse(FileCopyUtil.copyStreamToFile(null, dest.path))
        assertFalse(FileCopyUtil.copyStreamToFile(ByteArrayInputStream(ByteArray(1)), ""))
    }
}
