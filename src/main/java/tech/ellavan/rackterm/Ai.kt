package tech.ellavan.rackterm

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** One question to Anthropic's Messages API with the user's own key. */
class Ai(private val key: String, private val model: String) {
    enum class Mode(val title: String, val system: String) {
        COMMAND("Command", "You help in a Linux terminal. Reply with exactly one shell command that does what " +
            "the user asks, and nothing else: no explanation, no code fences."),
        EXPLAIN("Explain", "You help in a Linux terminal. Explain the terminal screen, or what the user asks " +
            "about it, briefly and plainly."),
        ASK("Ask", "You help someone working in a Linux terminal. Answer briefly."),
    }

    fun ask(mode: Mode, request: String, screen: String?): String {
        val text = buildString {
            if (!screen.isNullOrBlank()) append("Terminal screen:\n").append(screen).append("\n\n")
            append(request.ifBlank { "Explain what is on the screen." })
        }
        val body = JSONObject().put("model", model).put("max_tokens", 1024).put("system", mode.system)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", text)))
        val req = Request.Builder().url(endpoint)
            .header("x-api-key", key).header("anthropic-version", "2023-06-01")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        HTTP.newCall(req).execute().use { r ->
            val o = runCatching { JSONObject(r.body?.string() ?: "") }.getOrDefault(JSONObject())
            if (!r.isSuccessful) throw IOException(o.optJSONObject("error")?.optString("message") ?: "AI: HTTP ${r.code}")
            val content = o.optJSONArray("content") ?: JSONArray()
            return (0 until content.length()).map { content.getJSONObject(it) }
                .filter { it.optString("type") == "text" }.joinToString("") { it.optString("text") }.trim()
        }
    }

    companion object {
        /** Messages endpoint; runs point it at a local stand-in. */
        @Volatile var endpoint = "https://api.anthropic.com/v1/messages"
        private val HTTP = OkHttpClient.Builder().readTimeout(90, TimeUnit.SECONDS).build()
    }
}
