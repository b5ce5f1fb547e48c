package tech.ellavan.rackterm

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ssh = EchoSsh()
    private val store = Store(app)
    private val profile = ssh.profile()

    init { AndroidKeyStoreStandIn.install() }

    @After fun stop() = ssh.close()

    @Test fun everyIdOfRNamesItsOwnResource() {
        R::class.java.classes.forEach { type ->
            type.fields.forEach { f ->
                val name = app.resources.getResourceEntryName(f.getInt(null))
                assertEquals("${type.simpleName}.${f.name}", f.name, name.replace('.', '_'))
            }
        }
    }

    @Test fun withoutProfileTheEmptyViewLeadsToConnections() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty).visibility)
        a.findViewById<View>(R.id.emptyAdd).performClick()
        assertEquals(ConnectionsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    /** Starts the main screen on a saved SSH profile with tabs 1 and 2 (2 active), trusts the key. */
    private fun start(): ActivityController<MainActivity> {
        val p = profile
        if (store.profile(p.id) == null) {
            store.upsert(p); store.lastProfile = p.id
            store.saveTabs(p.id, listOf(TabSpec("1", "tab 1"), TabSpec("2", "tab 2"))); store.setActiveTab(p.id, "2")
        }
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.get().active!!.bridge.size(80, 24)
        return c
    }

    private fun connected(c: ActivityController<MainActivity>): TermView {
        idleUntil("connected") { c.get().active?.connected == true }
        return c.get().active!!
    }

    private fun sent(s: String) = idleUntil("server got ${s.toByteArray().toList()}") { ssh.received.contains(s) }

    @Test fun sshTabConnectsTakesKeysAndKeepsItsTabs() {
        val c = start()
        answerDialog()
        val t = connected(c)
        val a = c.get()
        assertEquals("2", t.spec.id)
        // the key bar's sticky Ctrl applies to the next typed character, then releases
        a.findViewById<View>(R.id.keyRow).find("Ctrl")!!.performClick()
        a.findViewById<EditText>(R.id.input).setText("c")
        sent("\u0003")
        a.findViewById<EditText>(R.id.input).setText("x")
        sent("x")
        val up = a.findViewById<View>(R.id.keyRow).find("↑")!!
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        sent("\u001b[A")
        a.setCompose(true)
        a.findViewById<EditText>(R.id.composeText).setText("ls -l")
        a.findViewById<View>(R.id.composeSend).performClick()
        sent("ls -l\r")
        idleUntil("output on the page") { shadowOf(t).lastEvaluatedJavascript.startsWith("w(") }
        // the host key is pinned: the next start does not ask; the tab list and active tab are kept
        a.findViewById<LinearLayout>(R.id.tabStrip).getChildAt(0).performClick()
        c.pause().stop().destroy()
        val again = start()
        assertEquals("1", again.get().activeSpec()!!.id)
        connected(again)
        again.get().closeTab(again.get().activeSpec()!!)
        assertEquals(listOf("2"), store.tabs(store.lastProfile!!).map { it.id })
    }

    @Test fun keepAliveRunsOnlyInTheBackgroundWithAConnection() {
        val c = start()
        answerDialog()
        connected(c)
        c.pause().stop()
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        c.start()
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        store.keepAlive = false
        c.resume().pause().stop()
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test fun menuSheetKeysFollowAppCursorAndMacrosRun() {
        val c = start()
        answerDialog()
        val t = connected(c)
        t.bridge.appCursor(true)
        c.get().findViewById<View>(R.id.menuKey).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        (sheet.window!!.decorView.find("↑")!!.parent as View).performClick()
        sent("\u001bOA")
        c.get().findViewById<View>(R.id.menuKey).performClick()
        val root = (ShadowDialog.getLatestDialog() as BottomSheetDialog).window!!.decorView
        root.find("Macros")!!.let { (it.parent as View).performClick() }
        (root.find("disk")!!.parent as View).performClick()
        sent("df -h\r")
    }

    @Test fun refusedChangedHostKeyEndsTheTab() {
        store.remember("[127.0.0.1]:${ssh.server.port}", "SHA256:old")
        val c = start()
        answerDialog(android.content.DialogInterface.BUTTON_NEGATIVE)
        idleUntil("refusal shown") {
            shadowOf(c.get().active!!).lastEvaluatedJavascript.let { it.startsWith("w(") &&
                String(android.util.Base64.decode(it.substring(3, it.length - 2), 0)).contains("Host key not trusted") }
        }
        assertEquals("SHA256:old", store.known("[127.0.0.1]:${ssh.server.port}"))
    }
}
