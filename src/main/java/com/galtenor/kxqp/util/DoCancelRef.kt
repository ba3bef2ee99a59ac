/*
 * Returns a lambda that calls doCancel on the task when it is invoked.
 */
package com.galtenor.kxqp.util

internal inline fun doCancelRef(task: AssetPacksUtil.AssetPackTask) = { task.doCancel() }
