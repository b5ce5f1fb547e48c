package tech.ellavan.rackterm

import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The connections and settings screens. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)

    init { AndroidKeyStoreStandIn.install() }

    private fun fill(vararg fields: Pair<String, String>) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        fields.forEach { (hint, v) -> (d.window!!.decorView.find(hint) as EditText).setText(v) }
        answerDialog()
    }

    @Test fun connectionsAddOpenEditAndDeleteWithSealedSecrets() {
        var a = Robolectric.buildActivity(ConnectionsActivity::class.java).setup().get()
        a.window.decorView.find("Add SSH")!!.performClick()
        fill("Name" to "box", "Host" to "10.0.0.9", "User" to "me", "Password" to "s3cret", "Key passphrase" to "pp")
        val p = store.profiles().single()
        assertEquals(listOf("box", "me", "s3cret", "pp"), listOf(p.name, p.user, p.password, p.keyPassphrase))
        assertFalse(app.getSharedPreferences("rackterm", 0).all.toString().contains("s3cret"))
        a.window.decorView.find("box\nSSH · 10.0.0.9")!!.performClick()
        assertEquals(p.id, store.lastProfile)
        assertTrue(a.isFinishing)

        a = Robolectric.buildActivity(ConnectionsActivity::class.java,
            Intent(app, ConnectionsActivity::class.java).putExtra(ConnectionsActivity.EDIT, p.id)).setup().get()
        fill("Port" to "2222")
        assertEquals(2222, store.profile(p.id)!!.port)
        assertTrue(a.isFinishing)

        store.saveTabs(p.id, listOf(TabSpec("1", "tab 1")))
        a = Robolectric.buildActivity(ConnectionsActivity::class.java).setup().get()
        a.window.decorView.find("Delete")!!.performClick()
        answerDialog()
        assertEquals(emptyList<Profile>(), store.profiles())
        assertEquals(emptyList<TabSpec>(), store.tabs(p.id))
    }

    @Test fun settingsSaveAsTheyChange() {
        store.remember("box", "SHA256:x")
        val root = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().window.decorView
        root.find("Volume keys as ↑ / ↓")!!.performClick()
        root.find("Dark app chrome")!!.performClick()
        (root.find("\\cb") as EditText).setText("\\ca")
        (root.find("13") as EditText).setText("40")
        root.find("Forget host keys")!!.performClick()
        assertTrue(store.volumeKeys)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(listOf("\\ca", 32), listOf(store.tmuxPrefix, store.fontSize))
        assertNull(store.known("box"))
    }
}
