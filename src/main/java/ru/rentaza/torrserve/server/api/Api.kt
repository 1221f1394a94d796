/*
 * Sends one playback position to the local streaming server as a JSON POST to /viewed. The host is
 * a var that is read on every call, and the tests set it to point the request at their own server.
 */
package ru.rentaza.torrserve.server.api

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {

    /**
     * The app's own local streaming server.
     */
    var host = "http://127.0.0.1:8090"

    /**
     * Saves the position, in seconds, at which playback of a torrent's file stopped.
     */
    fun setViewed(hash: String, fileId: Int, position: Double) {
        val body = JSONObject()
            .put("action", "set")
            .put("hash", hash)
            .put("file_id", fileId)
            .put("position", position)
        // Opening the connection sends nothing yet. The request goes out when the body is written
        // and the response code is read.
        val connection = URL("$host/viewed").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            // Any status outside 2xx, such as 500, becomes an IOException for the caller, and the
            // finally block still disconnects.
            if (code !in 200..299) throw IOException("viewed answered $code")
        } finally {
            connection.disconnect()
        }
    }
}
