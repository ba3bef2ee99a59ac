package common

import android.app.ActivityThread
import android.content.Context

/** The process's Application, for helpers whose callers pass no Context. */
internal fun appContext(): Context? = ActivityThread.currentApplication()
