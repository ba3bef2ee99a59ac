package com.galtenor.kxqp.model

/** The server's asset pack of an app version: its version and the files it is made of. */
data class AssetPacksInfo(var version: String? = null, var files: List<AssetPacksFile>? = null)

/** One file of an asset pack: where it is served and its size in bytes. */
data class AssetPacksFile(var name: String? = null, var url: String? = null, var size: Long = 0)
