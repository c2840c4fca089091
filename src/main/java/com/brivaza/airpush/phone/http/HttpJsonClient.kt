/*
 * Sends one blocking HTTP request with an optional UTF-8 text body and returns the status code
 * with the response body decoded as UTF-8. The connection is opened and configured, headers are
 * applied, the body is written, and then the response is read. Any exception yields null instead
 * of a Response, and the connection is disconnected in every case.
 */
package com.brivaza.airpush.phone.http

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

object HttpJsonClient {
    fun request(
        method: String,
        url: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS
    ): Response? {
        // Declared outside the try so the finally block can disconnect a connection even when a
        // later setup step throws.
        var connection: HttpURLConnection? = null
        return try {
            val openedConnection = URL(url).openConnection() as HttpURLConnection
            // Tracked for disconnect from the moment it was opened
            connection = openedConnection
            openedConnection.requestMethod = method
            openedConnection.connectTimeout = connectTimeoutMs
            openedConnection.readTimeout = readTimeoutMs
            openedConnection.useCaches = false
            openedConnection.doInput = true
            for ((name, value) in headers) {
                openedConnection.setRequestProperty(name, value)
            }
            if (body != null) {
                openedConnection.doOutput = true
                // A Content-Type supplied by the caller is kept, and the JSON default is set only
                // when it is missing or blank.
                if (openedConnection.getRequestProperty("Content-Type").isNullOrBlank()) {
                    openedConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                OutputStreamWriter(openedConnection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }
            // Reading responseCode completes the request and blocks until the status line arrives
            // or the read timeout expires.
            val status = connection.responseCode
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                // errorStream can be null, for example when there is no error body, so inputStream
                // is tried instead; for error statuses that call normally throws and ends in the
                // null result.
                connection.errorStream ?: connection.inputStream
            }
            // A null stream becomes an empty body, so a 204 with no content gives Response(204,
            // "").
            val responseBody = stream?.use { input ->
                input.reader(StandardCharsets.UTF_8).buffered().readText()
            }.orEmpty()
            Response(status, responseBody)
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    const val DEFAULT_CONNECT_TIMEOUT_MS = 12_000
    const val DEFAULT_READ_TIMEOUT_MS: Int = 20_000

    data class Response(val status: Int, val body: String)
}
