package tech.ellavan.rackterm

import android.annotation.SuppressLint
import android.util.Base64
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * One tab's terminal: xterm.js on assets/term.html, joined to the tab's [Transport] through the
 * "RT" JavaScript interface ([Bridge]). Bytes are held until the page reports its size.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class TermView(
    private val act: MainActivity,
    val spec: TabSpec,
    private val makeTransport: (Transport.Listener) -> Transport,
) : WebView(act), Transport.Listener {
    var appCursor = false; private set
    var connected = false; private set
    private var transport: Transport? = null
    private var size: Pair<Int, Int>? = null
    private val held = ByteArrayOutputStream()
    /** Predicted characters shown locally and not yet echoed. */
    private val predicted = StringBuilder()
    private val shots = HashMap<Int, (String) -> Unit>()
    private var shotId = 0
    private var open = true
    val bridge = Bridge()

    init {
        settings.javaScriptEnabled = true
        // Keys come from MainActivity's input, so the page must not take focus and the IME.
        isFocusable = false
        isFocusableInTouchMode = false
        setBackgroundColor(col(act, R.color.termBg))
        addJavascriptInterface(bridge, "RT")
        loadUrl("file:///android_asset/term.html")
    }

    inner class Bridge {
        @JavascriptInterface fun size(cols: Int, rows: Int) { post { onSize(cols, rows) } }
        @JavascriptInterface fun input(s: String) { transport?.write(s.toByteArray()) }
        @JavascriptInterface fun binary(s: String) { transport?.write(s.toByteArray(Charsets.ISO_8859_1)) }
        @JavascriptInterface fun appCursor(on: Boolean) { appCursor = on }
        @JavascriptInterface fun scrolled(back: Boolean) { post { act.showLive(this@TermView, back) } }
        @JavascriptInterface fun screen(id: Int, text: String) { post { shots.remove(id)?.invoke(text) } }
    }

    private fun onSize(cols: Int, rows: Int) {
        val ready = size != null
        size = cols to rows
        if (ready) { transport?.resize(cols, rows); return }
        applySettings()
        show(held.toByteArray()); held.reset()
        connect()
    }

    /** Drops the transport and opens a new one (Reconnect). */
    fun connect() {
        val (cols, rows) = size ?: return
        transport?.close()
        connected = false
        transport = makeTransport(this).also { it.connect(cols, rows) }
    }

    private fun js(code: String) = evaluateJavascript(code, null)

    private fun show(b: ByteArray) {
        if (b.isEmpty()) return
        if (size == null) held.write(b) else js("w('${Base64.encodeToString(b, Base64.NO_WRAP)}')")
    }

    /** Keys and pastes to the transport. */
    fun send(s: String) {
        if (act.store.autoLeaveScrollback) live()
        transport?.write(s.toByteArray())
    }

    /** Typed text: with predictive echo, printable characters show at once. */
    fun type(s: String) {
        send(s)
        if (act.store.predictive && s.all { it in ' '..'~' }) {
            predicted.append(s); show(s.toByteArray())
        }
    }

    fun screenText(n: Int, cb: (String) -> Unit) {
        shots[++shotId] = cb
        js("screen($shotId,$n)")
    }

    fun live() = js("live()")

    fun applySettings() = act.store.let {
        js("opts(" + JSONObject().put("fontSize", it.fontSize).put("theme", it.termTheme)
            .put("gpu", it.gpu).put("autoLeave", it.autoLeaveScrollback) + ")")
    }

    fun close() {
        open = false
        transport?.close()
        destroy()
    }

    override fun onData(bytes: ByteArray) {
        post {
            // The echo of predicted characters is dropped; anything else ends the prediction.
            var i = 0
            while (i < bytes.size && predicted.isNotEmpty() && bytes[i].toInt().toChar() == predicted[0]) {
                predicted.deleteCharAt(0); i++
            }
            if (i < bytes.size) predicted.clear()
            show(bytes.copyOfRange(i, bytes.size))
        }
    }

    override fun onTitle(title: String) { post { act.setTabTitle(spec, title) } }

    override fun onConnected() { post { connected = true } }

    override fun onClosed(reason: String, retry: Boolean) {
        post {
            connected = false
            show("\r\n\u001b[33m[$reason]\u001b[0m\r\n".toByteArray())
            if (retry) postDelayed({ if (open) connect() }, 3000)
            act.connectionEnded()
        }
    }

    private val gestures = GestureDetector(act, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean { act.showKeyboard(); return false }
        override fun onLongPress(e: MotionEvent) = act.copyView(this@TermView)
    })

    private var pinch = 1f
    private val scaler = ScaleGestureDetector(act, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            pinch *= d.scaleFactor
            if (pinch in 0.87f..1.15f) return true
            act.store.fontSize += if (pinch > 1) 1 else -1
            pinch = 1f
            act.applyViewSettings()
            return true
        }
    })

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaler.onTouchEvent(e)
        gestures.onTouchEvent(e)
        return super.onTouchEvent(e)
    }
}
