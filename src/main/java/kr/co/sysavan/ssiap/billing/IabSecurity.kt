package kr.co.sysavan.ssiap.billing

import android.text.TextUtils
import android.util.Base64
import android.util.Log

import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * 구글 결제 시스템에서 사용되는 Security class
 */
object IabSecurity {

    /**
     * Decodes a Base64 X.509 SubjectPublicKeyInfo blob into an RSA public key.
     */
    @JvmStatic
    private fun decodePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // An RSA KeyFactory should exist on every Android runtime, so its absence is rethrown
            // unchecked rather than reported as a failed verification.
            throw RuntimeException(e)

        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification."
            Log.e("IABUtil/Security", msg)
            // A malformed key becomes IllegalArgumentException, which verify() does not catch, so
            // the caller sees it.
            throw IllegalArgumentException(e)
        }

    }

    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    @JvmStatic
    fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // TextUtils.isEmpty is true for both null and "", so any blank input is rejected before
        // decoding.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            Log.e("IABUtil/Security", "Purchase verification failed: missing data.")
            return false
        }

        var verified = false
        try {
            val key = decodePublicKey(base64PublicKey)
            verified = verifySignature(key, signedData, signature)
        } catch (e: IOException) {
            Log.e("IABUtil/Security", "Error generating PublicKey from encoded key: " + e.message)
        }

        return verified
    }

    /**
     * Verifies that the signature from the servers matches the computed
     * signature on the data. Returns true if the data is correctly signed.
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    private fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes: ByteArray
        try {
            // A signature that is not valid Base64 counts as a failed verification instead of
            // throwing.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Log.w("IABUtil/Security", "Base64 decoding failed.")
            return false
        }

        try {
            val sig = Signature.getInstance("SHA1withRSA")
            sig.initVerify(publicKey)
            // Kotlin's toByteArray() encodes as UTF-8, so these bytes must match the bytes the
            // server signed.
            sig.update(signedData.toByteArray())
            if (!sig.verify(signatureBytes)) {
                Log.w("IABUtil/Security", "Signature verification failed...")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            Log.e("IABUtil/Security", "Invalid key specification.")
        } catch (e: SignatureException) {
            Log.e("IABUtil/Security", "Signature exception.")
        }

        // Key and signature errors fall through here and are reported as not verified.
        return false
    }

}
