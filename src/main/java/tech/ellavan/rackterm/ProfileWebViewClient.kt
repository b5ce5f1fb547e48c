package tech.ellavan.rackterm

import android.net.http.SslError
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicInteger

/**
 * TLS errors are never accepted. HTTP Basic auth is answered from the stored credentials for
 * the profile host only, at most twice, so a wrong or changed password ends in a cancelled
 * request instead of a loop, and never against a foreign host (credentials must not leak to a
 * redirect target).
 */
class ProfileWebViewClient(
    private val profile: Profile,
    private val tries: AtomicInteger
) : WebViewClient() {
    override fun onReceivedHttpAuthRequest(
        view: WebView,
        handler: HttpAuthHandler,
        host: String,
        realm: String
    ) {
        val profileHost = profile.baseUrl().substringAfter("://").substringBefore(':')
        // The host check runs first, so a foreign host never uses up a try; the counter is shared
        // with the caller, and values 0 and 1 pass, so two attempts are allowed.
        if (host.equals(profileHost, ignoreCase = true) && tries.getAndIncrement() < 2) {
            handler.proceed(profile.user, profile.password)
        } else {
            handler.cancel()
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) =
        handler.cancel()
}
