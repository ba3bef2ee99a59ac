/*
 * Returns a lambda that calls doCancel on the task only when invoked.
 */
package com.galtenor.kxqp.util

internal inline fun doCancelRefD(task: AssetPacksUtil.AssetPackTask) = { task.doCancel() }
