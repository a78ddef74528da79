package com.lorvevo.strideup.serviceapp

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The service app's settings: the server's base URL ("base_url") and the four Firebase values of the push service
 * ("firebase_application_id", "firebase_api_key", "firebase_project_id", "firebase_sender_id").
 * All are blank by default, which keeps the server calls and push off; a build or a test sets them.
 */
object ServiceSettings {
    fun of(context: Context): SharedPreferences = context.getSharedPreferences("service_settings", Context.MODE_PRIVATE)
}

/** The server's REST API over HTTP, with the signed-in account's bearer token. */
class ServiceApi(private val vault: SessionVault, baseUrl: String = "") {
    private val base = baseUrl.trimEnd('/')

    /** False while no base URL is set. */
    val configured: Boolean get() = base.isNotEmpty()

    /**
     * An error answer throws [ServiceFailure] with the server's code and message; no answer at all throws a plain
     * IOException. [expect] asks for one status; otherwise any 2xx is accepted. An empty answer gives an empty object.
     */
    suspend fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        session: AccountSession? = null,
        expect: Int? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = open(path, session)
        try {
            // HttpURLConnection on Android refuses a body on DELETE, so such a call travels as POST with an override.
            connection.requestMethod = if (method == "DELETE" && body != null) "POST" else method
            if (method == "DELETE" && body != null) connection.setRequestProperty("X-HTTP-Method-Override", "DELETE")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299 || (expect != null && status != expect)) throw failure(status, text)
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    /** The crew's live stream (server-sent events): the type of each event, "ready" first. */
    fun live(crewId: String, session: AccountSession): Flow<String> = flow {
        val connection = open("/crews/$crewId/events", session)
        connection.readTimeout = 45_000
        connection.setRequestProperty("Accept", "text/event-stream")
        // Closing the connection is what ends a blocked read when the collector goes away.
        currentCoroutineContext().job.invokeOnCompletion { connection.disconnect() }
        try {
            val status = connection.responseCode
            if (status != 200) throw failure(status, connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty())
            connection.inputStream.bufferedReader().use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("event:")) emit(line.removePrefix("event:").trim())
                }
            }
        } finally {
            connection.disconnect()
        }
    }.flowOn(Dispatchers.IO)

    private fun open(path: String, session: AccountSession?): HttpURLConnection {
        if (!configured) throw ServiceFailure(0, "NOT_CONFIGURED", "서버 연결이 준비되지 않았어요.")
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Accept", "application/json")
        session?.let { connection.setRequestProperty("Authorization", "Bearer ${it.token}") }
        return connection
    }

    private fun failure(status: Int, text: String): IOException {
        val error = runCatching { JSONObject(text) }.getOrNull()
        return ServiceFailure(
            status,
            error?.optString("code").orEmpty(),
            error?.optString("message")?.ifBlank { null } ?: "서버가 요청을 처리하지 못했어요. ($status)",
        )
    }
}
