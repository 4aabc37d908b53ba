/*
 * Runs a widget's finish-trigger actions. handleOnFinish walks the onFinish list, and handleAction
 * dispatches each action by name: it can open an app, show a web popup, send an HTTP request, send
 * events to other players or fire a creative event. Failures are reported through
 * showPerformActionError.
 */
package com.evbetia.player.ui.widget.actions

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.touch.http.TouchHttpRequestService
import com.evbetia.player.model.update.HttpUpdateHandlerLoader
import com.evbetia.player.model.update.NotifyUpdateHandler
import com.evbetia.player.model.widget.base.ActionData
import com.evbetia.player.model.widget.base.ActionTriggers
import com.evbetia.player.model.widget.base.WidgetModel
import com.evbetia.player.model.widget.touch.TouchSendEventIHttpConnectionHandler
import com.evbetia.player.platform.Platform
import com.evbetia.player.ui.widget.base.WidgetBase
import com.evbetia.player.util.CollectionsUtil

import java.io.IOException
import java.util.concurrent.Executors

import kotlin.Lazy

import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.exception.ExceptionUtils
import org.koin.java.KoinJavaComponent

class ActionsHandler(val model: WidgetModel<*>, private val widget: WidgetBase<*>) {

    private val eventsHandler: Lazy<EventsHandler> = KoinJavaComponent.inject(EventsHandler::class.java)
    private val appContext: Lazy<IAppContext> = KoinJavaComponent.inject(IAppContext::class.java)
    /**
     * Reading the logger forces appContext to resolve from Koin at construction, while
     * eventsHandler waits until first use.
     */
    private val logger: ILogger = appContext.value.logger

    /**
     * Read once at construction, so a later replacement of model.actionTriggers is not seen.
     */
    private val triggers: ActionTriggers? = model.actionTriggers

    fun handleOnFinish() {
        // A null trigger set or null onFinish list runs nothing. handleAction catches its own
        // exceptions, so one failing action normally doesn't stop the rest.
        try {
            triggers?.onFinish?.forEach { action ->
                when (action) {
                    null -> logger.warn(this, "action is null")
                    else -> {
                        handleAction(action)
                        logger.trace(this, "Action: $action")
                    }
                }
            }
        } catch (e: Exception) {
            logger.error(this, "handleOnFinishTriggers Error", e)
        }
    }

    private fun handleAction(actionData: ActionData) {
        try {
            val action = actionData.action
            // A null result means an unrecognised name. It is reported with the action name as the
            // throwable's message.
            val touchWidgetActionByActionName = Actions.getTouchWidgetActionByActionName(action)
            if (touchWidgetActionByActionName != null) {
                when (touchWidgetActionByActionName) {
                    Actions.ACTION_OPEN_APPLICATION -> openExternalApplication(actionData)
                    Actions.ACTION_OPEN_WEB_PAGE -> {
                        val webPopup = actionData.webPopup
                        val playerPresenter = widget.root.playerPresenter
                        // The popup is skipped without any report if no popup is configured or the
                        // root has no player presenter.
                        if (webPopup != null && playerPresenter != null) {
                            playerPresenter.showWidgetWebpagePopup(webPopup)
                        }
                    }
                    Actions.ACTION_SEND_HTTP_REQUEST -> sendHttpRequest(actionData)
                    Actions.ACTION_SEND_EVENT -> sendEvent(actionData)
                    // Fires the fixed MOUSE:TOUCH_WIDGET event aimed at the action's creative key.
                    Actions.ACTION_CREATIVE -> eventsHandler.value.onEvent(listOf("MOUSE:TOUCH_WIDGET"), actionData.targetCreativeKey)
                    else -> showPerformActionError(Throwable(action))
                }
            } else {
                showPerformActionError(Throwable(action))
            }
        } catch (e: Exception) {
            showPerformActionError(e)
        }
    }

    private fun sendHttpRequest(actionData: ActionData) {
        val eventsHandler = eventsHandler.value
        val remoteEventPropertiesStore = appContext.value.remoteEventPropertiesStore
        val touchHttpRequestService = TouchHttpRequestService(eventsHandler, remoteEventPropertiesStore)
        touchHttpRequestService.performHttpRequest(getHttpRequestUrl(actionData))
    }

    fun getHttpRequestUrl(actionData: ActionData): String {
        return actionData.httpRequest.url
    }

    /**
     * A non-empty playerIps list wins, and each ip gets its own send. Otherwise playerIp is used,
     * and with neither only an error is logged. For example, ips [a, b] with playerIp c sends to a
     * and b only.
     */
    fun sendEvent(actionData: ActionData) {
        if (!CollectionsUtil.isEmpty(actionData.event.playerIps)) {
            for (ip in actionData.event.playerIps) {
                sendEventByIp(actionData, ip)
            }
        } else if (!StringUtils.isEmpty(actionData.event.playerIp)) {
            sendEventByIp(actionData, actionData.event.playerIp)
        } else {
            AppContext.logger().error(this, "setEvent error: ip is empty")
        }
    }

    private fun sendEventByIp(actionData: ActionData, ip: String) {
        // A new single-thread executor per ip keeps the network call off the caller's thread.
        // Shutting it down right after execute lets the queued task finish, then frees the thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
                    val httpUpdateHandlerLoader = HttpUpdateHandlerLoader()
                    val connectionHandler = TouchSendEventIHttpConnectionHandler(actionData.event)
                    val updateHandler = NotifyUpdateHandler(model)
                    val playerFullUrl = actionData.event.getPlayerFullUrl(ip)
                    val tag = "touchWidgetModel.sendEvent.$ip"
                    try {
                        // Only IOException and InterruptedException are logged here.
                        httpUpdateHandlerLoader.loadData(updateHandler, playerFullUrl, tag, connectionHandler, null)
                    } catch (e: IOException) {
                        AppContext.logger().error(this, "sendEventByIp error:", e)
                    } catch (e: InterruptedException) {
                        AppContext.logger().error(this, "sendEventByIp error:", e)
                    }
                }
        executor.shutdown()
    }

    private fun showPerformActionError(throwable: Throwable) {
        AppContext.logger().error(this, "failed to perform touch action", throwable)
        // The log entry is always written. The on-screen message with the full stack trace appears
        // only when notifications are on.
        if (appContext.value.sharedStore.isNotifyOn) {
            Platform.UI.showScreenNotification(widget.view, "failed to perform touch action: " + ExceptionUtils.getStackTrace(throwable))
        }
    }

    private fun openExternalApplication(actionData: ActionData) {
        val touchOpenApplicationModel = actionData.application
        Platform.UI.openExternalApplication(touchOpenApplicationModel.applicationName, touchOpenApplicationModel.additionalParameters)
    }

}
