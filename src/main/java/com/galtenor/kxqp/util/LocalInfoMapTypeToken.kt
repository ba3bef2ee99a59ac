/*
 * Gson type token that keeps the generic map-of-sets type for parsing.
 */
package com.galtenor.kxqp.util

import com.google.gson.reflect.TypeToken

class LocalInfoMapTypeToken : TypeToken<Map<String, Set<AssetPacksUtil.LocalAssetPacksInfo>>>()
