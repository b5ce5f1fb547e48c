package tech.ellavan.rackterm

import android.content.Context

/** Every UI colour as a resolved int: bg, surface, surface2, line, ink, ink2, dim, accent, accentSoft,
 * ok, warn. */
object Pal {
    /**
     * Pal caches nothing; each call goes through col with the Context passed in.
     */
    fun bg(c: Context) = col(c, R.color.bg)
    fun surface(c: Context) = col(c, R.color.surface)
    fun surface2(c: Context) = col(c, R.color.surface2)
    fun line(c: Context) = col(c, R.color.line)
    fun ink(c: Context) = col(c, R.color.ink)
    fun ink2(c: Context) = col(c, R.color.ink2)
    fun dim(c: Context) = col(c, R.color.dim)
    fun accent(c: Context) = col(c, R.color.accent)
    fun accentSoft(c: Context) = col(c, R.color.accentSoft)
    fun ok(c: Context) = col(c, R.color.ok)
    fun warn(c: Context) = col(c, R.color.warn)
}
