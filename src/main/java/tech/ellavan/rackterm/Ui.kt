package tech.ellavan.rackterm

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/** Small view helpers shared by the screens. */
fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).roundToInt()
fun dpf(c: Context, v: Float): Float = v * c.resources.displayMetrics.density
fun col(c: Context, id: Int): Int = ContextCompat.getColor(c, id)

/** AppCompat's night mode follows the dark-chrome pref. */
fun nightMode(dark: Boolean) = AppCompatDelegate.setDefaultNightMode(
    if (dark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)

fun rounded(fill: Int, radius: Float, stroke: Int = 0, strokeWidth: Int = 0) = GradientDrawable().apply {
    setColor(fill); cornerRadius = radius
    if (strokeWidth > 0) setStroke(strokeWidth, stroke)
}

fun sectionTitle(c: Context, text: String) = TextView(c).apply {
    this.text = text; textSize = 12.5f; setTypeface(typeface, Typeface.BOLD)
    setTextColor(Pal.dim(c)); setPadding(dp(c, 6), dp(c, 14), dp(c, 6), dp(c, 6))
}

fun bodyText(c: Context, text: String, size: Float = 14f) = TextView(c).apply {
    this.text = text; textSize = size; setTextColor(Pal.ink2(c))
}

/** A key-like button: bold label over a dim hint; a long press calls [onLong] when given. */
fun gridButton(c: Context, label: String, hint: String, onLong: (() -> Unit)? = null, onClick: () -> Unit): View =
    LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        background = ContextCompat.getDrawable(c, R.drawable.menu_key_bg)
        setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8))
        addView(TextView(c).apply { text = label; textSize = 14f; setTextColor(Pal.ink(c)); setTypeface(typeface, Typeface.BOLD) })
        addView(TextView(c).apply { text = hint; textSize = 11f; setTextColor(Pal.dim(c)); setSingleLine() })
        setOnClickListener { onClick() }
        if (onLong != null) setOnLongClickListener { onLong(); true }
    }

/** Rows of [cols] equal cells. */
fun grid(c: Context, views: List<View>, cols: Int = 3): View = LinearLayout(c).apply {
    orientation = LinearLayout.VERTICAL
    views.chunked(cols).forEach { row ->
        addView(LinearLayout(c).apply {
            (row + List(cols - row.size) { Space(c) }).forEach {
                addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    .apply { setMargins(dp(c, 3), dp(c, 3), dp(c, 3), dp(c, 3)) })
            }
        })
    }
}
