package tech.ellavan.rackterm

import java.security.MessageDigest
import java.util.Base64

/** A host key blob's fingerprint as OpenSSH prints it: "SHA256:" + unpadded base64. */
object SshFingerprint {
    fun of(key: ByteArray): String = "SHA256:" +
        Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(key))
}
