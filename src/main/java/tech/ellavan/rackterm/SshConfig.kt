package tech.ellavan.rackterm

import com.jcraft.jsch.JSch

/** JSch-wide settings for every connect. */
object SshConfig {
    @Volatile private var done = false

    fun apply() {
        if (done) return
        done = true
    }
}
