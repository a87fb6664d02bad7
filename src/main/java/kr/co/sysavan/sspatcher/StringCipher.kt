package kr.co.sysavan.sspatcher

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES (CBC, PKCS5 padding) keyed by the SHA-256 of a string. Each result starts with the random
 * 16-byte IV it was made with. Decrypting with the wrong key or broken text throws.
 */
class StringCipher {

    fun encrypt(key: String, plain: ByteArray): ByteArray {
        val iv = randomBytes(IV_SIZE)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), IvParameterSpec(iv))
        return iv + cipher.doFinal(plain)
    }

    fun decrypt(key: String, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), IvParameterSpec(data, 0, IV_SIZE))
        return cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
    }

    /** Base64 text of encrypt(key, the UTF-8 bytes of plain). */
    fun encrypt(key: String, plain: String): String =
        Base64.encodeToString(encrypt(key, plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    fun decrypt(key: String, text: String): String =
        String(decrypt(key, Base64.decode(text, Base64.NO_WRAP)), Charsets.UTF_8)

    private fun secretKey(key: String) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")

    companion object {
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val IV_SIZE = 16
        private val random = SecureRandom()

        @JvmField
        val INSTANCE = StringCipher()

        fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }
    }
}
