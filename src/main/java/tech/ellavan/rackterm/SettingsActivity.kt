package tech.ellavan.rackterm

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial

/** Every Store pref, saved as it changes. */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = Store(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 16))
        }
        fun switch(label: String, on: Boolean, set: (Boolean) -> Unit) = box.addView(SwitchMaterial(this).apply {
            text = label; isChecked = on; setOnCheckedChangeListener { _, v -> set(v) }
        })
        fun field(label: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT, set: (String) -> Unit) {
            box.addView(bodyText(this, label, 12f).apply { setPadding(0, dp(context, 12), 0, 0) })
            box.addView(EditText(this).apply {
                setText(value); inputType = type; setSingleLine()
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(t: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(t: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(e: Editable) = set(e.toString())
                })
            })
        }
        field("Font size (7–32)", "${s.fontSize}", InputType.TYPE_CLASS_NUMBER) { v -> v.toIntOrNull()?.let { s.fontSize = it } }
        switch("Dark app chrome", s.darkChrome) { s.darkChrome = it; nightMode(it) }
        switch("Light terminal theme", s.termTheme == "light") { s.termTheme = if (it) "light" else "dark" }
        switch("Predictive local echo", s.predictive) { s.predictive = it }
        switch("Volume keys as ↑ / ↓", s.volumeKeys) { s.volumeKeys = it }
        switch("Leave scrollback when typing", s.autoLeaveScrollback) { s.autoLeaveScrollback = it }
        switch("Keep sessions alive in the background", s.keepAlive) { s.keepAlive = it }
        switch("GPU renderer (WebGL)", s.gpu) { s.gpu = it }
        switch("Show the compose bar", s.showCompose) { s.showCompose = it }
        field("tmux prefix (\\cb is Ctrl+B)", s.tmuxPrefix) { s.tmuxPrefix = it }
        field("Anthropic API key (blank: AI off)", s.aiKey,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) { s.aiKey = it }
        field("AI model", s.aiModel) { s.aiModel = it }
        box.addView(MaterialButton(this).apply {
            text = "Forget host keys"
            setOnClickListener {
                s.forgetHostKeys()
                Toast.makeText(context, "Every host is asked again on its next connect", Toast.LENGTH_SHORT).show()
            }
        })
        setContentView(ScrollView(this).apply { addView(box) })
    }
}
