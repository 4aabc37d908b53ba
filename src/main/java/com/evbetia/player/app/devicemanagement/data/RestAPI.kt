/*
 * Wraps a JSON request/response control API served over HTTP on the loopback address. Each call is
 * a property getter or a method that builds a fixed JSON request and posts it through sendCommand.
 * Every getter makes a fresh blocking network request each time it is read, on the calling thread.
 * The psk value is sent as an auth header with every command except the volume and power-status
 * reads, which opt out. Failures of any kind surface as a thrown Exception.
 */
package com.evbetia.player.app.devicemanagement.data

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class RestAPI(val psk: String) {

    /**
     * Sent without the auth header to the audio service. The request id and version are fixed for
     * each call.
     */
    val volume: JSONObject
        get() = sendCommand(
            """
                        {
                            "method": "getVolumeInformation",
                            "id": 33,
                            "params": [],
                            "version": "1.0"
                        }
                    """,
            "audio",
            false
        )

    val powerStatus: JSONObject
        get() = sendCommand(
            """
                        {
                            "method": "getPowerStatus",
                            "id": 50,
                            "params": [],
                            "version": "1.0"
                        }
                    """,
            "system",
            false
        )


    /**
     * The volume is embedded as a JSON string value, not a number. The response is discarded and
     * the argument is returned unchanged, so a caller learns of failure only through the thrown
     * exception.
     */
    fun setVolume(volume: Int): Int {
        sendCommand(
            """
                        {
                            "method": "setAudioVolume",
                            "id": 98,
                            "params": [{
                            "volume": "${volume}",
                            "ui": "on",
                            "target": "speaker"
                        }],
                            "version": "1.2"
                        }
                    """,
            "audio"
        )
        return volume
    }

    /**
     * rotate is inserted unquoted, so it is sent as a JSON number.
     */
    fun setScreenRotation(rotate: Int): JSONObject {
        return sendCommand(
            """
                        {
                            "method": "setScreenRotation",
                            "id": 102,
                            "params": [{
                                 "rotation": $rotate
                            }],
                            "version": "1.0"
                        }
                    """,
            "video"
        )
    }

    val systemInformation: JSONObject
        get() = sendCommand(
            """
                        {
                            "method": "getSystemInformation",
                            "id": 33,
                            "params": [],
                            "version": "1.0"
                        }
                    """,
            "system"
        )

    /**
     * An empty netif parameter is sent as is to the system service.
     */
    val networkSettings: JSONObject
        get() = sendCommand(
            """
                    {
                        "method": "getNetworkSettings",
                        "id": 2,
                        "params": [{"netif": ""}],
                        "version": "1.0"
                    }
                """,
            "system"
        )


    /**
     * Base64 text contains no quotes or backslashes, so placing it directly inside the JSON string
     * keeps the request body well formed.
     */
    fun importSettings(base64Settings: String): JSONObject {
        return sendCommand(
            """
                    {
                        "method": "importSettings",
                        "id": 2,
                        "params": [{
                            "data": "${base64Settings}"
                        }],
                        "version": "1.0"
                    }
                """,
            "system"
        )
    }

    val screenshot: JSONObject
        get() = sendCommand(
            """
                {
                    "method": "getScreenshot",
                    "id": 103,
                    "params": [{
                        "plane": "graphics" 
                    }],
                    "version": "1.0"
                }
                """,
            "system"
        )


    /**
     * Sends a command to the specified endpoint of the system.
     *
     * @param command The command to be sent.
     * @param path The path of the endpoint where the command will be sent.
     * @return A JSONObject containing the response data.
     * @throws Exception if there is an error in sending the command or receiving the response.
     */
    private fun sendCommand(
        command: String,
        path: String,
        authorized: Boolean = true
    ): JSONObject {

        // Each call opens a new connection to loopback port 80. The path argument supplies the
        // final URL segment that selects the service.
        val url = URL("http", "127.0.0.1", 80, "/sony/$path")
        val connection = url.openConnection() as HttpURLConnection
        val resultJsonObj = try {
            with(connection) {
                requestMethod = "POST"

                if (authorized) {
                    setRequestProperty(
                        "X-Auth-PSK",
                        psk
                    )
                }

                connect()

                BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8)).use { writer ->
                    writer.write(command)
                }

                // Only 200 is accepted, and the whole response body is parsed as one JSON object.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val resp = inputStream.bufferedReader().use { it.readText() }
                    return@with JSONObject(resp)
                } else {
                    val error = "Response Code: $responseCode Message: $responseMessage for path: $path"
                    println(error)
                    // Thrown inside the try, so the catch below converts it like any other
                    // failure.
                    throw Exception(error)
                }
            }
        } catch (ex: Exception) {
            // Any exception, including a JSON parse failure, becomes an object holding the stack
            // trace under "error".
            val error = JSONObject()
            error.put("error", ex.stackTraceToString())
            error
        } finally {
            // Runs on both success and failure, so the connection is always disconnected.
            connection.disconnect()
        }

        // The check looks only for the key. A 200 response whose own JSON has a top-level "error"
        // member is therefore also thrown, with that member's value as the message.
        if (resultJsonObj.has("error"))
            throw Exception(resultJsonObj.getString("error"))
        return resultJsonObj
    }
}
