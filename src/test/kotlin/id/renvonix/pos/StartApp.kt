package id.renvonix.pos

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start example, not a test: starts the app under Robolectric, posts the page's calls from the
 * file named by -Dcalls (JSON lines: pluginId, methodName, options) to the bridge one by one, and
 * prints each answer and each connectionChange event that the bridge sends back to the page.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun run() {
        val page = Page()
        val listener = page.listen()
        var shown = 0
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val call = JSONObject(line)
            page.answer(page.send(call.getString("pluginId"), call.getString("methodName"),
                call.optJSONObject("options") ?: JSONObject()))
            while (shown < page.answers.size) {
                val answer = page.answers[shown++]
                println(when {
                    answer.getString("callbackId") == listener -> "event connectionChange: ${answer.data}"
                    answer.getBoolean("success") -> "${answer["pluginId"]}.${answer["methodName"]}: ${answer.data}"
                    else -> "${answer["pluginId"]}.${answer["methodName"]} rejected: ${answer.message}"
                })
            }
        }
    }
}
