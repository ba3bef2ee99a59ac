/*
 * Keeps one grade value from 1 to 4 under show_dialog_path in the grade_config preferences, with
 * an in-memory copy. processGrade screens each incoming grade: grade_end stops everything, and
 * grades 1 and 2 must wait five days. updateShowDialogValue then keeps only the first accepted
 * grade.
 */
package com.galtenor.kxqp.util

import android.content.Context
import com.galtenor.kxqp.datastore.DataStore
import prefs.SharedPrefsUtil

class GradeDialogManager {
	companion object {
		// 当前处于那一档
		private var currentGrade = -1
		/**
		 * Held only in memory and separate from the persisted show_dialog_path key, so it starts
		 * at 0 in every process.
		 */
		private var showDialogPath = 0

		/**
		 * A value of -1 means not loaded yet, and initGradeValue swaps in the stored value on
		 * first use.
		 */
		var gradeValue: Int
			get() = currentGrade
			set(value) {
				currentGrade = value
			}

		@JvmStatic
		var showDialogValue: Int
			get() = showDialogPath
			set(value) {
				showDialogPath = value
			}

		/** Where the last clone launch came from (1 home grid, 2 launcher shortcut), kept in grade_config. */
		@JvmStatic
		fun recordLaunchSource(source: Int) {
			SharedPrefsUtil.putInt(DataStore.appContext(), "grade_config", "launch_source", source)
		}

		@JvmStatic
		fun processGrade(context: Context, grade: Int) {
			if (getFinished(context)) return
			when (grade) {
				1, 2 -> {
					val gpToday = DataStore.gpTimestampOfToday
					// Grades 1 and 2 are recorded only after the day five days after
					// today's timestamp. Grades 3 and 4 are recorded immediately.
					var compareTime = System.currentTimeMillis() > DateUtil.getDateAfterDays(gpToday, 5).time
					if (compareTime) {
						updateShowDialogValue(context, grade)
					}
				}
				3, 4 -> updateShowDialogValue(context, grade)
				else -> {}
			}
		}

		fun initGradeValue(context: Context): Int {
			if (gradeValue == -1) {
				gradeValue = readShowDialogValue(context)
			}
			return gradeValue
		}

		fun isGradeDialogDisabled(context: Context): Boolean {
			// A missing gradeDialog key counts as 1, so only an explicit 0 makes this return true.
			val sp = context.getSharedPreferences("chargelockSwitcher", Context.MODE_PRIVATE)
			return sp.getInt("gradeDialog", 1) == 0
		}

		private fun updateShowDialogValue(context: Context, value: Int) {
			// Example: the stored value is 0 and grade 3 arrives, so 3 is written; a later grade 4
			// finds 3, which is above 0, and is dropped.
			if (initGradeValue(context) <= 0 && gradeValue != value) {
				gradeValue = value
				writeShowDialogValue(context, value)
			}
		}

		private fun readShowDialogValue(context: Context): Int = SharedPrefsUtil.getInteger(
			context,
			"grade_config",
			"show_dialog_path",
			0
		)

		private fun writeShowDialogValue(context: Context, value: Int) {
			SharedPrefsUtil.putInt(context, "grade_config", "show_dialog_path", value)
		}

		private fun getFinished(context: Context): Boolean = SharedPrefsUtil.getBoolean(
			context,
			"grade_config",
			"grade_end",
			false
		)
	}
}
