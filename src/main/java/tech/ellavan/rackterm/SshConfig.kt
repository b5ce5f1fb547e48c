package tech.ellavan.rackterm

import com.jcraft.jsch.JSch

/** JSch-wide settings for every connect. */
object SshConfig {
    fun apply() {
        // One failed try ends the login: the saved secrets don't change between tries, and OpenSSH
        // would otherwise end with "Too many authentication failures", which is retried.
        JSch.setConfig("MaxAuthTries", "1")
    }
}
