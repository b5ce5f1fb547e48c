package tech.ellavan.rackterm

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** WEB profiles from the main screen: the tab API mirrored, and page tabs. */
@RunWith(RobolectricTestRunner::class)
class TabSyncTest {
    private val server = MockWebServer()
    private val tabs = JSONArray()
    private val store = Store(RuntimeEnvironment.getApplication())

    init { AndroidKeyStoreStandIn.install() }

    @After fun stop() = server.shutdown()

    private fun start(p: Profile): MainActivity {
        store.upsert(p); store.lastProfile = p.id
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun profile(syncApi: String = "", pagePath: String = "") = Profile(kind = Profile.Kind.WEB,
        host = "http://127.0.0.1", port = server.port, user = "u", password = "p", syncApi = syncApi, pagePath = pagePath)

    @Test fun theTabListOpensAddsAndClosesOnTheServer() {
        tabs.put(JSONObject().put("id", "t1").put("name", "one").put("host", "alpha").put("session", "one"))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8().ifEmpty { "{}" }.let(::JSONObject)
                val made = when (request.path) {
                    "/api/tabs/open" -> JSONObject().put("id", "t2").put("name", body["name"])
                        .put("host", body["host"]).put("session", body["name"]).also { tabs.put(it) }
                    "/api/tabs/close" -> { tabs.remove((0 until tabs.length()).first { tabs.getJSONObject(it)["id"] == body["id"] }); null }
                    else -> null
                }
                return MockResponse().setBody(JSONObject().put("tabs", tabs).put("tab", made).toString())
            }
        }
        val a = start(profile(syncApi = "/api/"))
        idleUntil("the server's tabs") { a.activeSpec()?.id == "t1" }
        assertEquals("/api/tabs", server.takeRequest().path)
        a.findViewById<View>(R.id.addTab).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        (d.window!!.decorView.find("Host") as EditText).setText("beta")
        (d.window!!.decorView.find("Name") as EditText).setText("build")
        answerDialog()
        idleUntil("the opened tab") { a.activeSpec()?.id == "t2" }
        assertEquals(TabSpec("t2", "build", "build", "beta", synced = true), a.activeSpec())
        a.closeTab(a.activeSpec()!!)
        idleUntil("the closed tab") { a.activeSpec()?.id == "t1" }
        assertEquals(1, tabs.length())
    }

    @Test fun aRejectedTabApiLoginIsShown() {
        server.enqueue(MockResponse().setResponseCode(401))
        start(profile(syncApi = "/api"))
        idleUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Login rejected by the tab API" }
    }

    @Test fun aPageTabShowsTheProfilePage() {
        val a = start(profile(pagePath = "status"))
        a.findViewById<View>(R.id.addTab).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        idleUntil("the page tab") { a.activeSpec()?.kind == TabSpec.Kind.PAGE }
        val page = a.findViewById<android.widget.FrameLayout>(R.id.views).getChildAt(0) as WebView
        assertEquals("http://127.0.0.1:${server.port}/status", shadowOf(page).lastLoadedUrl)
        assertTrue(shadowOf(page).webViewClient is ProfileWebViewClient)
    }
}
