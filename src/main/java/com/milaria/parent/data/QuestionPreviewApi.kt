/*
 * Fetches preview quiz questions over HTTP on the IO dispatcher. It builds a query from grade,
 * subject, count and an optional level, reads the whole UTF-8 body and parses its "questions"
 * array. Only entries with a usable answer index become PickedQuestion values.
 */
package com.milaria.parent.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** /quiz 엔드포인트에서 미리보기 문항을 가져온다. */
object QuestionPreviewApi {
    /** The quiz host; the system property `milaria.quiz` points it elsewhere. */
    private val BASE = System.getProperty("milaria.quiz") ?: "https://quiz-host.example/api/milaria"

    /**
     * @param level 비어 있거나 null이면 level 필터를 붙이지 않는다.
     */
    suspend fun fetch(grade: Int, subject: String, count: Int = 30, level: String? = null): List<PickedQuestion> =
        withContext(Dispatchers.IO) {
            // A null or blank level adds no parameter at all; any other value is URL-encoded.
            val levelParam = if (!level.isNullOrBlank()) "&level=${URLEncoder.encode(level, "UTF-8")}" else ""
            // Age is derived as grade plus 6, so grade 3 sends age=9.
            val conn = (URL("$BASE/quiz?grade=$grade&age=${grade + 6}&subject=${URLEncoder.encode(subject, "UTF-8")}&count=$count$levelParam")
                .openConnection() as HttpURLConnection).apply {
                // Timeouts are in milliseconds: 8 s to connect, 15 s to read; a timeout or I/O
                // error ends fetch with an exception.
                connectTimeout = 8000
                readTimeout = 15000
            }
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            conn.disconnect()
            // A body without a "questions" array throws JSONException.
            val arr = JSONObject(body).getJSONArray("questions")
            val out = mutableListOf<PickedQuestion>()
            for (i in 0 until arr.length()) {
                val q = arr.getJSONObject(i)
                val ch = q.getJSONArray("choices")
                val choices = (0 until ch.length()).map { ch.getString(it) }
                val ans = q.getInt("answerIndex")
                // Entries with fewer than two choices or an answerIndex outside the list are
                // skipped, so three choices with answerIndex 3 are dropped.
                if (choices.size < 2 || ans !in choices.indices) continue
                out.add(
                    PickedQuestion(
                        q.getString("text"),
                        choices,
                        ans,
                        q.optString("level", "normal"),
                        q.optString("unit", "").takeIf { it != "null" } ?: "",
                        q.optString("explanation", "").takeIf { it != "null" } ?: "",
                    )
                )
            }
            out
        }
}
