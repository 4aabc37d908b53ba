/*
 * Keeps the current values of all custom api settings in a ValueTree and keeps them across
 * restarts. start first restores the last saved propertiesMap from the content cache into the
 * tree. It then creates, records and starts one CustomApiRequester per setting, and each one
 * passes changed responses to onPropertyChanged. That method stores the response under the
 * setting's property key in both the map and the tree, then writes the whole map back to the
 * cache. stop cancels every requester and empties the tree but keeps the map and the cache.
 */
package com.evbetia.player.app.service.settings.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IContentCacheManager
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.model.script.ValueTree
import org.apache.commons.lang3.StringUtils

class CustomApiService(
	private val settingsRepository: CustomApiSettingsRepository,
	 private val displayWidth: Int = -1,
	 private val displayHeight: Int = -1,
	 private val cacheManager: IContentCacheManager
) : ICustomApiService {

	/**
	 * Each read turns on error suppression before it returns the shared tree.
	 */
	override val valueTree: ValueTree
		get() {
			customApiProps.setSupressErrors(true)
			return customApiProps
		}

	private val requestTasks = mutableListOf<CustomApiRequester>()
	private val logger = AppContext.logger()
	private val customApiProps = ValueTree() // map for <name,ValueTree>
	private var propertiesMap: MutableMap<String, JsonObject> = mutableMapOf()
	private val gson = Gson()

	companion object {
		private val TAG = CustomApiService::class.java
		private const val CUSTOM_API_PROERTY_VALUE_KEY = "CUSTOM_API_PROERTY_VALUE_KEY"
	}

	override fun start() {
		readFromCache()
		val settingsList = settingsRepository.apiSettingsListModel.settingsList
		if (settingsList.isEmpty()) {
			logger.info(TAG, "start. No custom api settings found")
		} else {
			logger.info(TAG, "start")
			registerWatchers(settingsList)
		}
	}

	private fun registerWatchers(customCustomApiSettingsList: List<CustomApiSettingModel>) {
		for (model in customCustomApiSettingsList) {
			addPlayersHeaders(model)
			val customApiRequester = CustomApiRequester(model) { key, response -> onPropertyChanged(key, response) }
			requestTasks.add(customApiRequester)
			customApiRequester.start()
		}
	}

	private fun addPlayersHeaders(customApiSettingModel: CustomApiSettingModel) {
		val headers = customApiSettingModel.headers
		// Existing player headers are removed first, so running again replaces them instead of
		// adding duplicates. The list belongs to the model, so the requester sends these headers
		// too. Display sizes that were never set go out as "-1".
		headers.removeAll { it.first in setOf("player-id", "screen-key", "player-name", "player-display-width", "player-display-height") }
		headers.add(Pair("player-id", AppContext.getInstance().playerInfo.playerId))
		headers.add(Pair("screen-key", AppContext.getInstance().sharedStore.screenKey))
		headers.add(Pair("player-name", AppContext.getInstance().playerInfo.playerName))
		headers.add(Pair("player-display-width", displayWidth.toString()))
		headers.add(Pair("player-display-height", displayHeight.toString()))
	}

	private fun readFromCache() {
		val resultString: String? = cacheManager.getCachedString(CUSTOM_API_PROERTY_VALUE_KEY)
		// Null, empty or blank cache content is skipped. Content that cannot be parsed is logged
		// and leaves propertiesMap as it was.
		if (StringUtils.isNoneBlank(resultString)) {
			try {
				val type = object : TypeToken<Map<String, JsonObject>>() {}.type
				propertiesMap = gson.fromJson(resultString, type)
				customApiProps.lockWrite()
				try {
					propertiesMap.forEach { (key, value: JsonObject?) -> customApiProps.createChild(key).setJson(value) }
				} finally {
					customApiProps.unlockWrite()
					customApiProps.commitChanges()
				}
			} catch (e: Exception) {
				logger.error(TAG, "Can't read cached string ", e)
			}
		}
	}

	private fun onPropertyChanged(key: String?, jsonObject: JsonObject?) {
		// Settings without a property key are neither stored nor cached.
		if (key == null || jsonObject == null) return
		customApiProps.lockWrite()
		try {
			propertiesMap.put(key, jsonObject)
			customApiProps.createChild(key).setJson(jsonObject)
		}finally {
			// Unlock, commit and the cache save still run if setJson throws. The whole map is
			// serialized again on every change.
			customApiProps.unlockWrite()
			customApiProps.commitChanges()
			saveToCache()
		}
	}

	private fun saveToCache() {
		cacheManager.store(CUSTOM_API_PROERTY_VALUE_KEY, gson.toJson(propertiesMap))
	}

	override fun stop() {
		logger.info(TAG, "stop")
		for (task in requestTasks) {
			task.stop()
		}
		requestTasks.clear()
		// Only the tree is emptied. propertiesMap and the cache keep their entries, and
		// readFromCache restores them on the next start.
		customApiProps.removeChildren()
	}
}
