/*
 * Checks a purchase JSON string against a Base64 RSA signature, given the public key as
 * Base64-encoded X.509 bytes. verifyPurchase first rejects empty inputs, then builds the PublicKey
 * in generatePublicKey and checks the signature in verify. An unreadable key surfaces as
 * IOException, and an unreadable or non-matching signature as false. A missing algorithm surfaces
 * as RuntimeException.
 */
package com.lantano.vpnappandroid.logic.model

import android.util.Base64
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
 * The store's signature check: the purchase JSON must be signed with the key whose public half the
 * app holds (RSA, SHA1withRSA, key and signature in Base64).
 */
object Security {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * An empty, malformed or wrong signature is false; a key that can't be read throws IOException.
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Empty inputs return before any decoding, so none of them reaches the Base64 decoder or
        // the key factory.
        if (signedData.isEmpty() || base64PublicKey.isEmpty() || signature.isEmpty()) {
            return false
        }
        return verify(generatePublicKey(base64PublicKey), signedData, signature)
    }

    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        return try {
            // Malformed Base64 makes Android's decoder throw IllegalArgumentException, which is
            // turned into IOException below.
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // An absent RSA implementation is a platform problem rather than bad input, so it
            // escapes unchecked rather than as IOException.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key encoding: $e")
        }
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes: ByteArray = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            // A signature that is not valid Base64 counts as a failed check rather than an error.
            return false
        }
        return try {
            val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8, so the signature must cover exactly the UTF-8
            // bytes of the JSON.
            signatureAlgorithm.update(signedData.toByteArray())
            signatureAlgorithm.verify(signatureBytes)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            // Key and signature-format problems during verification are reported as an unverified
            // purchase rather than thrown.
            false
        } catch (e: SignatureException) {
            false
        }
    }
}
