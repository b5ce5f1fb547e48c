/*
 * Builds a bottom-sheet menu with a tab strip over a scrollable body, and each tab selection
 * clears the body and rebuilds one of five pages through page(). Buttons pass text or key bytes to
 * the activity through sendFromMenu, and hotkey payloads are worked out at tap time from the
 * active session's cursor mode. The AI page runs each request on one shared background thread and
 * posts the result back to the UI thread. A suggested command is shown in an editable box and is
 * sent only when a button is tapped. Macro and view changes are written to the store first, then
 * applied or redrawn.
 */
package tech.ellavan.rackterm

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.tabs.TabLayout
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The "everything else" sheet: special keys, Linux/tmux/vim shortcuts, the
 *  AI question box, macros, and session controls. */
class MenuSheet(private val activity: MainActivity) {

    /**
     * One dialog per MenuSheet; every handler that leaves the menu calls dismiss() on this
     * instance.
     */
    private val dlg = BottomSheetDialog(activity)
    /**
     * Every page writes into this one container, and page() empties it first so views from the
     * previous tab do not pile up.
     */
    private val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(activity, 10), 0, dp(activity, 10), dp(activity, 16))
    }
    /**
     * Store values such as tmuxPrefix, aiEnabled and the macro list are read when a page is built,
     * so changes made elsewhere show only after that page is rebuilt.
     */
    private val store = activity.store

    fun show() {
        val tabs = TabLayout(activity).apply {
            tabMode = TabLayout.MODE_SCROLLABLE
            setBackgroundColor(Pal.surface(activity))
            setSelectedTabIndicatorColor(Pal.accent(activity))
            setTabTextColors(Pal.dim(activity), Pal.accent(activity))
        }
        // Tab positions 0–4 must match the branches in page(); reordering or adding a tab means
        // changing both.
        listOf("Keys", "tmux", "AI", "Macros", "Session").forEach {
            tabs.addTab(tabs.newTab().setText(it))
        }
        val scroll = ScrollView(activity).apply { addView(body) }

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Pal.surface(activity))
            val handle = View(activity).apply {
                background = rounded(Pal.line(activity), dpf(activity, 3f))
            }
            addView(handle, LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(activity, 8); bottomMargin = dp(activity, 4)
            })
            addView(tabs)
            // The scroll area is a fixed 55% of screen height; for example, a 2400 px screen gives
            // 2400 * 55 / 100 = 1320 px. Multiplying before dividing keeps the integer result from
            // truncating.
            addView(scroll, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.resources.displayMetrics.heightPixels * 55 / 100,
            ))
        }
        // The listener is attached after the tabs exist, so selecting the first tab while adding
        // it fires no callback; page(0) below draws that first page instead.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Scrolling back to the top keeps a new page from opening at the previous page's
            // offset.
            override fun onTabSelected(t: TabLayout.Tab) { page(t.position); scroll.scrollTo(0, 0) }
            override fun onTabUnselected(t: TabLayout.Tab) {}
            override fun onTabReselected(t: TabLayout.Tab) {}
        })

        dlg.setContentView(root)
        // Opening expanded with skipCollapsed means a drag down dismisses the sheet instead of
        // parking it at a half height.
        dlg.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dlg.behavior.skipCollapsed = true
        page(0)
        dlg.show()
    }

    private fun send(p: String) = activity.sendFromMenu(p)
    /**
     * With no active session, hotkeys are encoded as if application cursor mode were off.
     */
    private fun appCursor(): Boolean = activity.active?.appCursor ?: false

    // ── pages ───────────────────────────────────────────────────────────────

    private fun hotkeys(list: List<Hotkey>, cols: Int = 3) =
        body.addView(grid(activity, list.map { hk ->
            gridButton(activity, hk.label, hk.hint) { send(hk.send(appCursor())) }
        }, cols))

    /**
     * i is the tab position; pages 3 and 4 also call this directly to redraw themselves after a
     * change.
     */
    private fun page(i: Int) {
        body.removeAllViews()
        when (i) {
            0 -> {
                body.addView(sectionTitle(activity, "Linux"))
                hotkeys(Hotkeys.linux())
                body.addView(sectionTitle(activity, "Editors & pagers"))
                hotkeys(Hotkeys.vim())
                body.addView(sectionTitle(activity, "Function keys"))
                hotkeys(Hotkeys.fkeys(), 4)
            }
            1 -> {
                // The stored prefix is kept in macro escape form. It is decoded to real bytes for
                // the hotkeys, and the label is made by text substitution, so "\cb" shows as
                // "CTRL+B".
                val prefix = MacroCodec.decode(store.tmuxPrefix)
                val label = store.tmuxPrefix.replace("\\c", "Ctrl+").uppercase()
                body.addView(sectionTitle(activity, "tmux  (prefix $label)"))
                hotkeys(Hotkeys.tmux(prefix))
                body.addView(bodyText(activity,
                    "Change the prefix in Settings if your tmux uses something other than Ctrl+B.", 12.5f)
                    .apply { setPadding(dp(activity, 6), dp(activity, 10), dp(activity, 6), 0) })
            }
            2 -> aiPage()
            3 -> macrosPage()
            4 -> sessionPage()
        }
    }

    private fun aiPage() {
        body.addView(sectionTitle(activity, "AI coding CLI keys"))
        hotkeys(Hotkeys.aiCli())

        body.addView(sectionTitle(activity, "Ask the AI"))
        // Without AI enabled, the page shows only the hint and a Settings button and returns
        // before any input widgets are built.
        if (!store.aiEnabled) {
            body.addView(bodyText(activity,
                "AI is off. Add your own Anthropic API key in Settings to turn it on — " +
                    "nothing is sent anywhere until you do, and it is only used when you press Ask.")
                .apply { setPadding(dp(activity, 6), dp(activity, 4), dp(activity, 6), dp(activity, 8)) })
            body.addView(MaterialButton(activity).apply {
                text = "Open Settings"
                setOnClickListener {
                    dlg.dismiss()
                    activity.startActivity(Intent(activity, SettingsActivity::class.java))
                }
            })
            return
        }

        // mode is a local shared by the toggle listener and the Ask handler, and every rebuild of
        // this page starts again at COMMAND.
        var mode = Ai.Mode.COMMAND
        val group = MaterialButtonToggleGroup(activity).apply {
            isSingleSelection = true
            isSelectionRequired = true
        }
        Ai.Mode.values().forEachIndexed { n, m ->
            group.addView(MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                // Button ids are 2000 plus the enum ordinal, and the listener subtracts 2000 to
                // index values(); for example, id 2002 maps to values()[2].
                id = 2000 + n; text = m.title; isAllCaps = false
            })
        }
        // This checks values()[0]; it agrees with the initial mode only while COMMAND is the first
        // enum value.
        group.check(2000)
        val askInput = EditText(activity).apply {
            hint = "e.g. find files over 1 GB in /var"
            minLines = 2; maxLines = 5
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        val includeScreen = CheckBox(activity).apply {
            text = "Include what's on the screen"; isChecked = true
        }
        val go = MaterialButton(activity).apply { text = "Ask" }
        val spinner = ProgressBar(activity).apply {
            visibility = View.GONE; isIndeterminate = true
        }
        val out = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        group.addOnButtonCheckedListener { _, checked, isChecked ->
            if (isChecked) {
                mode = Ai.Mode.values()[checked - 2000]
                askInput.hint = when (mode) {
                    Ai.Mode.COMMAND -> "e.g. find files over 1 GB in /var"
                    Ai.Mode.EXPLAIN -> "optional: what do you want to know?"
                    Ai.Mode.ASK -> "ask anything"
                }
                // Switching mode always re-ticks the screen checkbox, even if the user had cleared
                // it.
                includeScreen.isChecked = true
            }
        }

        body.addView(group)
        body.addView(askInput)
        body.addView(includeScreen)
        body.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(go)
            addView(spinner, LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28))
                .apply { leftMargin = dp(activity, 12) })
        })
        body.addView(out)

        go.setOnClickListener {
            val req = askInput.text.toString().trim()
            // Only EXPLAIN may be sent with an empty request, since the screen contents can serve
            // as its whole input.
            if (req.isEmpty() && mode != Ai.Mode.EXPLAIN) {
                askInput.error = "Type a request"; return@setOnClickListener
            }
            // Ask stays disabled and the spinner visible until the UI-thread callback runs, which
            // happens on both success and failure, so only one request per page is in flight.
            go.isEnabled = false; spinner.visibility = View.VISIBLE; out.removeAllViews()
            fun run(screen: String?) {
                // A fresh Ai is built per request from the current key and model, so changes in
                // Settings apply to the next Ask.
                val ai = Ai(store.aiKey, store.aiModel)
                // The mode is fixed when the request starts.
                val askMode = mode
                EXEC.execute {
                    // runCatching turns any exception from ai.ask into a Result, so a failed
                    // request reports an error instead of ending the worker task.
                    val result = runCatching { ai.ask(askMode, req, screen) }
                    // The result is posted back because these views may only be touched on the UI
                    // thread.
                    activity.runOnUiThread {
                        go.isEnabled = true; spinner.visibility = View.GONE
                        result.onSuccess { showAnswer(out, askMode, it) }
                        result.exceptionOrNull()?.let {
                            // Failures are shown in the warning colour, with a fixed message when
                            // the exception carries none.
                            out.addView(bodyText(activity, it.message ?: "AI request failed")
                                .apply { setTextColor(Pal.warn(activity)) })
                        }
                    }
                }
            }
            val t = activity.active
            // screenText hands the text to a callback, and run is started from there; with the box
            // unticked or no active session, the request goes without screen text.
            if (includeScreen.isChecked && t != null) t.screenText(120) { run(it) } else run(null)
        }
    }

    private fun showAnswer(out: LinearLayout, mode: Ai.Mode, text: String) {
        if (mode == Ai.Mode.COMMAND) {
            // A command gets review + explicit run — never auto-executed.
            val card = EditText(activity).apply {
                setText(text)
                typeface = Typeface.MONOSPACE
                textSize = 14f
                background = rounded(Pal.surface2(activity), dpf(activity, 8f),
                    Pal.line(activity), dp(activity, 1))
                setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10))
            }
            out.addView(sectionTitle(activity, "Suggested command — check it before you run it"))
            out.addView(card)
            out.addView(LinearLayout(activity).apply {
                addView(MaterialButton(activity, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    this.text = "Type it"; setOnClickListener {
                        // "Type it" sends no line ending, so the command waits at the prompt, and
                        // the keyboard is raised so it can be edited further.
                        send(card.text.toString()); dlg.dismiss(); activity.showKeyboard()
                    }
                })
                addView(MaterialButton(activity).apply {
                    // The appended "\r" is the carriage return the terminal treats as Enter.
                    this.text = "Run"; setOnClickListener { send(card.text.toString() + "\r"); dlg.dismiss() }
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { leftMargin = dp(activity, 10) })
            })
        } else {
            out.addView(TextView(activity).apply {
                this.text = text
                textSize = 14f
                setTextIsSelectable(true)
                setTextColor(Pal.ink(activity))
                setLineSpacing(0f, 1.2f)
                setPadding(dp(activity, 6), dp(activity, 10), dp(activity, 6), dp(activity, 6))
            })
            out.addView(MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                this.text = "Copy answer"
                setOnClickListener {
                    val cm = activity.getSystemService(ClipboardManager::class.java)
                    // This copies the answer string passed in, which is the same text the
                    // read-only view shows.
                    cm.setPrimaryClip(ClipData.newPlainText("answer", text))
                    activity.toast("Copied")
                }
            })
        }
    }

    private fun macrosPage() {
        // The list is read from the store each time the page is drawn, so it reflects any save
        // made by editMacro.
        val macros = store.macros()
        body.addView(sectionTitle(activity, "Your macros — tap to run, long-press to edit"))
        if (macros.isEmpty()) {
            body.addView(bodyText(activity,
                "No macros yet.").apply {
                setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
            })
        }
        // Each button remembers its list index for editing, and its hint shows the first 40
        // characters of the macro text.
        body.addView(grid(activity, macros.mapIndexed { i, mc ->
            gridButton(activity, mc.label, mc.text.take(40),
                onClick = { send(mc.payload()) },
                onLong = { editMacro(i) })
        }, 2))
        body.addView(MaterialButton(activity,
            null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = "+ Add macro"; setOnClickListener { editMacro(-1) }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(activity, 10) })
        body.addView(bodyText(activity, "Escapes: \\n Enter · \\t Tab · \\e Esc · " +
            "\\cC Ctrl+C · \\x1b a byte · \\\\ a backslash", 12f)
            .apply { setPadding(dp(activity, 6), dp(activity, 10), dp(activity, 6), 0) })
    }

    private fun editMacro(index: Int) {
        // The list is re-read and edited by index, which assumes its order has not changed since
        // the page was drawn.
        val macros = store.macros().toMutableList()
        // The Add button passes -1, and getOrNull turns that, or any out-of-range index, into
        // null, meaning a new macro.
        val existing = macros.getOrNull(index)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), 0)
        }
        val label = EditText(activity).apply {
            hint = "Label"; setText(existing?.label ?: ""); setSingleLine()
        }
        val text = EditText(activity).apply {
            hint = "Command or keys, e.g. journalctl -fu nginx"
            setText(existing?.text ?: "")
            typeface = Typeface.MONOSPACE
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        val enter = CheckBox(activity).apply {
            this.text = "Press Enter after"; isChecked = existing?.enter ?: true
        }
        box.addView(label); box.addView(text); box.addView(enter)
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (existing == null) "New macro" else "Edit macro")
            .setView(box)
            .setPositiveButton("Save") { _, _ ->
                val m = Macro(label.text.toString().trim().ifEmpty { text.text.toString().take(16) },
                    text.text.toString(), enter.isChecked)
                // An empty text field discards the save silently. The text is not trimmed, so
                // whitespace alone still saves.
                if (m.text.isEmpty()) return@setPositiveButton
                if (existing == null) macros.add(m) else macros[index] = m
                // Saving then redrawing page 3 makes the grid show the new list and fresh indexes.
                store.saveMacros(macros); page(3)
            }
            .setNegativeButton("Cancel", null)
        if (existing != null) {
            // Delete is offered only when editing an existing entry, because removeAt needs a
            // valid index.
            builder.setNeutralButton("Delete") { _, _ ->
                macros.removeAt(index); store.saveMacros(macros); page(3)
            }
        }
        builder.show()
    }

    private fun sessionPage() {
        // Both values can be null when no tab is active. The null-safe calls then reduce those
        // buttons to a dismiss, and listOfNotNull leaves out Close tab.
        val t = activity.active
        val spec = activity.activeSpec()
        body.addView(sectionTitle(activity, "This tab"))
        body.addView(grid(activity, listOfNotNull(
            gridButton(activity, "Reconnect", "drop & reconnect") { t?.connect(); dlg.dismiss() },
            gridButton(activity, "Paste", "clipboard") { activity.paste(); dlg.dismiss() },
            gridButton(activity, "Copy text", "select from buffer") {
                // The sheet is dismissed before the copy view opens, so the two do not stack.
                dlg.dismiss(); t?.let { activity.copyView(it) }
            },
            gridButton(activity, "Live", "jump to bottom") { t?.live(); dlg.dismiss() },
            gridButton(activity, "Compose", "line w/ autocorrect") {
                activity.setCompose(true); dlg.dismiss()
            },
            spec?.let { s ->
                gridButton(activity, "Close tab", s.title) { dlg.dismiss(); activity.closeTab(s) }
            },
        )))

        body.addView(sectionTitle(activity, "View"))
        body.addView(grid(activity, listOf(
            gridButton(activity, "A−", "smaller text") { setFont(store.fontSize - 1) },
            gridButton(activity, "A+", "bigger text") { setFont(store.fontSize + 1) },
            gridButton(activity, if (store.termTheme == "dark") "Light term" else "Dark term",
                "terminal colours") {
                // The theme flips between "dark" and "light"; any other stored value becomes
                // "dark". Redrawing page 4 updates the button's own label.
                store.termTheme = if (store.termTheme == "dark") "light" else "dark"
                activity.applyViewSettings()
                page(4)
            },
        )))

        body.addView(sectionTitle(activity, "Connection"))
        body.addView(grid(activity, listOf(
            gridButton(activity, "Edit", "server, user, pass") {
                dlg.dismiss(); activity.editActiveProfile()
            },
            gridButton(activity, "Switch", "other connection") {
                dlg.dismiss()
                activity.startActivity(Intent(activity, ConnectionsActivity::class.java))
            },
            gridButton(activity, "Settings", "keyboard, AI…") {
                dlg.dismiss()
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            },
        )))

        body.addView(bodyText(activity,
            "Tips: drag the terminal to scroll history, flick to scroll fast, pinch to zoom, " +
                "long-press to select text. Tap the terminal for the keyboard.", 12.5f)
            .apply { setPadding(dp(activity, 6), dp(activity, 12), dp(activity, 6), 0) })
    }

    /**
     * The new size is stored first, because applyViewSettings reads its values back from the
     * store; no bounds are applied here.
     */
    private fun setFont(px: Int) {
        store.fontSize = px
        activity.applyViewSettings()
    }

    companion object {
        /**
         * One worker thread is shared by every MenuSheet, so AI requests run one at a time in
         * submission order.
         */
        private val EXEC: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
