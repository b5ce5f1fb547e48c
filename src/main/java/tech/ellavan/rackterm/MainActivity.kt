package tech.ellavan.rackterm

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import tech.ellavan.rackterm.KeyEncoder.K

/** The main screen: the profile's tabs, the key bar, the compose bar and the menu sheet. */
class MainActivity : AppCompatActivity(), HostKeyPrompt {
    lateinit var store: Store
    private var profile: Profile? = null
    private val tabs = mutableListOf<TabSpec>()
    private val tabViews = HashMap<String, View>()
    private val titles = HashMap<String, String>()
    private var activeId: String? = null
    private var ctrl = false
    private var alt = false
    private var keyboardShown = false
    private val repeater = Handler(Looper.getMainLooper())
    private val background = Executors.newSingleThreadExecutor()
    private lateinit var ctrlKey: TextView
    private lateinit var altKey: TextView

    private val views by lazy { findViewById<FrameLayout>(R.id.views) }
    private val tabStrip by lazy { findViewById<LinearLayout>(R.id.tabStrip) }
    private val input by lazy { findViewById<EditText>(R.id.input) }
    private val liveBtn by lazy { findViewById<View>(R.id.liveBtn) }
    private val compose by lazy { findViewById<View>(R.id.compose) }

    val active: TermView? get() = tabViews[activeId] as? TermView
    fun activeSpec(): TabSpec? = tabs.firstOrNull { it.id == activeId }

    override fun onCreate(savedInstanceState: Bundle?) {
        store = Store(this)
        nightMode(store.darkChrome)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val connections = { startActivity(Intent(this, ConnectionsActivity::class.java)) }
        findViewById<View>(R.id.profileBtn).setOnClickListener { connections() }
        findViewById<View>(R.id.addTab).setOnClickListener { addTab() }
        findViewById<View>(R.id.emptyAdd).setOnClickListener { if (profile == null) connections() else addTab() }
        findViewById<View>(R.id.moreBtn).setOnClickListener { MenuSheet(this).show() }
        findViewById<View>(R.id.menuKey).setOnClickListener { MenuSheet(this).show() }
        findViewById<View>(R.id.kbKey).setOnClickListener { if (keyboardShown) hideKeyboard() else showKeyboard() }
        liveBtn.setOnClickListener { active?.live() }
        val composeText = findViewById<EditText>(R.id.composeText)
        findViewById<View>(R.id.composeSend).setOnClickListener {
            send(KeyEncoder.text(composeText.text.toString()) + "\r"); composeText.text.clear()
        }
        keyRow()
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(e: Editable) {
                if (e.isEmpty()) return
                val t = e.toString(); e.clear(); typeText(t)
            }
        })
        input.setOnKeyListener { _, code, ev -> ev.action == KeyEvent.ACTION_DOWN && keyFor(code)?.let { sendKey(it) } != null }
        input.setOnEditorActionListener { _, _, _ -> sendKey(K.ENTER); true }
        showTabs()
        // The keep-alive notification needs this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= 33 && store.keepAlive)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }

    override fun onStart() {
        super.onStart()
        stopService(Intent(this, KeepAliveService::class.java))
    }

    override fun onResume() {
        super.onResume()
        val p = store.profile(store.lastProfile)
        if (p != profile) openProfile(p)
        setCompose(store.showCompose)
        applyViewSettings()
    }

    override fun onStop() {
        super.onStop()
        if (store.keepAlive && !isFinishing && terms().any { it.connected })
            ContextCompat.startForegroundService(this, Intent(this, KeepAliveService::class.java))
    }

    override fun onDestroy() {
        tabViews.values.forEach(::closeView)
        background.shutdown()
        super.onDestroy()
    }

    private fun terms() = tabViews.values.filterIsInstance<TermView>()

    /** A tab's connection ended: without connected tabs, the keep-alive service is not needed. */
    fun connectionEnded() {
        if (terms().none { it.connected }) stopService(Intent(this, KeepAliveService::class.java))
    }

    // ── profile and tabs ───────────────────────────────────────────────────

    private fun openProfile(p: Profile?) {
        tabViews.values.forEach(::closeView); tabViews.clear(); titles.clear()
        profile = p
        tabs.clear()
        findViewById<TextView>(R.id.profileBtn).text = p?.label ?: getString(R.string.app_name)
        if (p != null) {
            tabs += store.tabs(p.id)
            activeId = store.activeTab(p.id)
            if (p.syncEnabled) sync { null to it.list() }
        }
        showTabs()
    }

    private fun closeView(v: View) {
        views.removeView(v)
        if (v is TermView) v.close() else (v as WebView).destroy()
    }

    private fun showTabs() {
        val p = profile
        if (tabs.none { it.id == activeId }) activeId = tabs.firstOrNull()?.id
        tabViews.keys.filter { id -> tabs.none { it.id == id } }.forEach { closeView(tabViews.remove(it)!!) }
        val spec = activeSpec()
        if (p != null && spec != null && spec.id !in tabViews) {
            tabViews[spec.id] = makeView(p, spec).also { views.addView(it) }
        }
        tabViews.forEach { (id, v) -> v.visibility = if (id == activeId) View.VISIBLE else View.GONE }
        liveBtn.visibility = View.GONE
        findViewById<View>(R.id.empty).visibility = if (spec == null) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.emptyAdd).text = if (p == null) "Add a connection" else "Add a tab"
        tabStrip.removeAllViews()
        tabs.forEach { t ->
            val on = t.id == activeId
            tabStrip.addView(TextView(this).apply {
                text = titles[t.id] ?: t.title
                setSingleLine(); maxWidth = dp(context, 160)
                setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6))
                setTextColor(if (on) Pal.accent(context) else Pal.ink2(context))
                if (on) background = rounded(Pal.accentSoft(context), dpf(context, 8f))
                setOnClickListener { activeId = t.id; showTabs() }
            })
        }
        if (p != null) {
            store.saveTabs(p.id, tabs)
            spec?.let { store.setActiveTab(p.id, it.id) }
        }
    }

    private fun makeView(p: Profile, spec: TabSpec): View =
        if (spec.kind == TabSpec.Kind.PAGE) WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = ProfileWebViewClient(p, AtomicInteger())
            loadUrl(p.baseUrl() + Profile.normPath(p.pagePath))
        } else TermView(this, spec) { listener ->
            if (p.kind == Profile.Kind.SSH)
                SshTransport(p, if (p.tmux.isBlank()) "" else "${p.tmux}-${spec.id}", store, this, listener)
            else TtydTransport(p, if (spec.host.isEmpty()) p.termPath else p.pathForHost(spec.host), spec.remote, listener)
        }

    private fun addTab() {
        val p = profile ?: return
        val term = { if (p.syncEnabled) askSyncedTab() else newTab(TabSpec.Kind.TERM) }
        if (p.pagePath.isBlank()) return term()
        AlertDialog.Builder(this).setTitle("New tab")
            .setItems(arrayOf("Terminal", "Page ${p.pagePath}")) { _, i -> if (i == 0) term() else newTab(TabSpec.Kind.PAGE) }
            .show()
    }

    private fun newTab(kind: TabSpec.Kind) {
        val id = generateSequence(tabs.size + 1) { it + 1 }.map { "$it" }.first { id -> tabs.none { it.id == id } }
        tabs += TabSpec(id, (if (kind == TabSpec.Kind.PAGE) "page " else "tab ") + id, kind = kind)
        activeId = id
        showTabs()
    }

    private fun askSyncedTab() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(context, 20), 0, dp(context, 20), 0) }
        val host = EditText(this).apply { hint = "Host"; setSingleLine() }.also(box::addView)
        val name = EditText(this).apply { hint = "Name"; setSingleLine() }.also(box::addView)
        AlertDialog.Builder(this).setTitle("Open a server tab").setView(box)
            .setPositiveButton("Open") { _, _ ->
                val h = host.text.toString().trim(); val n = TabSpec.safeName(name.text.toString())
                if (h.isNotEmpty() && n.isNotEmpty()) sync { it.open(h, n) }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** A tab API call off the UI thread; its list replaces the terminal tabs, its tab (if any) opens. */
    private fun sync(call: (TabSync) -> Pair<TabSpec?, List<TabSpec>>) {
        val p = profile ?: return
        background.execute {
            val r = runCatching { call(TabSync(TtydTransport.HTTP, p)) }
            runOnUiThread {
                if (profile != p || isDestroyed) return@runOnUiThread
                r.onSuccess { (tab, list) ->
                    val pages = tabs.filter { it.kind == TabSpec.Kind.PAGE }
                    tabs.clear(); tabs += list + pages
                    if (tab != null) activeId = tab.id
                    showTabs()
                }.onFailure { toast(if (it is TabSync.AuthError) it.message!! else "Tab API: ${it.message}") }
            }
        }
    }

    fun closeTab(spec: TabSpec) {
        if (spec.synced) return sync { null to it.close(spec.id) }
        tabs.removeAll { it.id == spec.id }
        showTabs()
        connectionEnded()
    }

    fun setTabTitle(spec: TabSpec, title: String) {
        titles[spec.id] = title
        showTabs()
    }

    fun showLive(t: TermView, scrolledBack: Boolean) {
        if (t == active) liveBtn.visibility = if (scrolledBack) View.VISIBLE else View.GONE
    }

    // ── keys ───────────────────────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility")
    private fun keyRow() {
        val row = findViewById<LinearLayout>(R.id.keyRow)
        fun key(label: String, repeat: Boolean = false, action: () -> Unit) = TextView(this).apply {
            text = label; gravity = Gravity.CENTER; minWidth = dp(context, 40); typeface = Typeface.MONOSPACE
            setPadding(dp(context, 10), 0, dp(context, 10), 0); setTextColor(Pal.ink(context))
            background = ContextCompat.getDrawable(context, R.drawable.menu_key_bg)
            if (!repeat) setOnClickListener { action() } else {
                val again = RepeatRunnable(action, repeater)
                setOnTouchListener { v, e ->
                    when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN -> { v.isPressed = true; action(); repeater.postDelayed(again, 400) }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { v.isPressed = false; repeater.removeCallbacks(again) }
                    }
                    true
                }
            }
            row.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
                .apply { setMargins(dp(context, 2), dp(context, 5), dp(context, 2), dp(context, 5)) })
        }
        key("Esc") { sendKey(K.ESCAPE) }
        key("Tab") { sendKey(K.TAB) }
        ctrlKey = key("Ctrl") { ctrl = !ctrl; showModifiers() }
        altKey = key("Alt") { alt = !alt; showModifiers() }
        listOf("←" to K.LEFT, "↑" to K.UP, "↓" to K.DOWN, "→" to K.RIGHT, "⌫" to K.BACKSPACE)
            .forEach { (label, k) -> key(label, repeat = true) { sendKey(k) } }
        listOf("Home" to K.HOME, "End" to K.END, "PgUp" to K.PAGE_UP, "PgDn" to K.PAGE_DOWN)
            .forEach { (label, k) -> key(label) { sendKey(k) } }
        listOf("|", "/", "-", "~", "_").forEach { s -> key(s) { typeText(s) } }
    }

    private fun showModifiers() {
        ctrlKey.setTextColor(if (ctrl) Pal.accent(this) else Pal.ink(this))
        altKey.setTextColor(if (alt) Pal.accent(this) else Pal.ink(this))
    }

    private fun keyFor(code: Int): K? = when (code) {
        KeyEvent.KEYCODE_DEL -> K.BACKSPACE
        KeyEvent.KEYCODE_FORWARD_DEL -> K.DELETE
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> K.ENTER
        KeyEvent.KEYCODE_TAB -> K.TAB
        KeyEvent.KEYCODE_ESCAPE -> K.ESCAPE
        KeyEvent.KEYCODE_DPAD_UP -> K.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> K.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> K.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> K.RIGHT
        KeyEvent.KEYCODE_MOVE_HOME -> K.HOME
        KeyEvent.KEYCODE_MOVE_END -> K.END
        KeyEvent.KEYCODE_PAGE_UP -> K.PAGE_UP
        KeyEvent.KEYCODE_PAGE_DOWN -> K.PAGE_DOWN
        in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> K.valueOf("F${code - KeyEvent.KEYCODE_F1 + 1}")
        else -> null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (store.volumeKeys && active != null) when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> { sendKey(K.UP); return true }
            KeyEvent.KEYCODE_VOLUME_DOWN -> { sendKey(K.DOWN); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    /** A special key with the sticky modifiers, which then release. */
    private fun sendKey(k: K) {
        send(KeyEncoder.key(k, ctrl, alt, appCursor = active?.appCursor ?: false))
        ctrl = false; alt = false; showModifiers()
    }

    /** Typed text with the sticky modifiers; plain text may be echoed at once (predictive). */
    private fun typeText(t: String) {
        if (ctrl || alt) send(KeyEncoder.text(t, ctrl, alt)) else active?.type(KeyEncoder.text(t))
        ctrl = false; alt = false; showModifiers()
    }

    private fun send(s: String) { active?.send(s) }

    fun sendFromMenu(s: String) = send(s)

    fun showKeyboard() {
        input.requestFocus()
        getSystemService(InputMethodManager::class.java).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        keyboardShown = true
    }

    private fun hideKeyboard() {
        getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(input.windowToken, 0)
        keyboardShown = false
    }

    // ── MenuSheet's members ────────────────────────────────────────────────

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    fun paste() {
        val clip = getSystemService(ClipboardManager::class.java).primaryClip ?: return
        if (clip.itemCount > 0) send(KeyEncoder.text(clip.getItemAt(0).coerceToText(this).toString()))
    }

    /** The buffer's text in a dialog, to select and copy from. */
    fun copyView(t: TermView) = t.screenText(5000) { text ->
        AlertDialog.Builder(this).setView(ScrollView(this).apply {
            addView(TextView(context).apply {
                this.text = text; typeface = Typeface.MONOSPACE; textSize = 12f; setTextIsSelectable(true)
                setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
            })
        }).setPositiveButton("Done", null).show()
    }

    fun setCompose(show: Boolean) {
        compose.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun applyViewSettings() = terms().forEach { it.applySettings() }

    fun editActiveProfile() {
        val p = profile ?: return
        startActivity(Intent(this, ConnectionsActivity::class.java).putExtra(ConnectionsActivity.EDIT, p.id))
    }

    // ── host keys: the io thread waits for the user's answer ─────────────

    override fun confirm(hostPort: String, fingerprint: String, known: String?): Boolean {
        val answer = ArrayBlockingQueue<Boolean>(1)
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(if (known == null) "New host key" else "Host key CHANGED")
                .setMessage(if (known == null) "$hostPort\n$fingerprint\n\nTrust this key?"
                    else "$hostPort\nwas: $known\nnow: $fingerprint\n\nTrust the new key?")
                .setCancelable(false)
                .setPositiveButton("Trust") { _, _ -> answer.offer(true) }
                .setNegativeButton("Refuse") { _, _ -> answer.offer(false) }
                .show()
        }
        return answer.poll(10, TimeUnit.MINUTES) ?: false
    }
}
