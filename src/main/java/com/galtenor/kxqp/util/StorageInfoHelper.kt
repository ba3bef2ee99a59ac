/*
 * Reports the total and free bytes of internal storage. It uses StorageStatsManager on Android O
 * and later, and StatFs on the data directory before that. bytesToGb turns a byte count into
 * gigabytes with one decimal place.
 */
package com.galtenor.kxqp.util

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import java.util.UUID
import kotlin.math.roundToInt

object StorageInfoHelper {
	data class RomInfo(
		val totalBytes: Long,
		val availableBytes: Long
	)

	fun getStorageInfo(context: Context): RomInfo {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val ssm = context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
				val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
				// A null uuid and a string that UUID.fromString cannot parse both fall back to
				// UUID_DEFAULT.
				val uuid = try {
					val uuidStr = sm.primaryStorageVolume.uuid
					if (uuidStr == null) {
						StorageManager.UUID_DEFAULT
					} else {
						UUID.fromString(uuidStr)
					}
				} catch (e: Exception) {
					StorageManager.UUID_DEFAULT
				}
				val totalBytes = ssm.getTotalBytes(uuid)
				val freeBytes = ssm.getFreeBytes(uuid)
				return RomInfo(totalBytes, freeBytes)
			}
			val stat = StatFs(Environment.getDataDirectory().path)
			val totalBytes = stat.totalBytes
			val availableBytes = stat.availableBytes
			return RomInfo(totalBytes, availableBytes)
		} catch (e: Exception) {
		}
		/**
		 * Any exception ends here, so a zero total means the size could not be read.
		 */
		return RomInfo(0, 0)
	}

	/**
	 * 将 Bytes 转换为 GB
	 * @return 保留一位小数的 GB 值
	 */
	fun bytesToGb(bytes: Long): Float {
		val gb = bytes / 1024f / 1024f / 1024f
		// Uses 1024-based units: 1352914698 bytes is about 1.26, which times ten rounds to 13,
		// giving 1.3.
		return (gb * 10).roundToInt() / 10f
	}
}
