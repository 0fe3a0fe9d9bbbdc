package com.drasaza.app.security

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals secrets with a key that never leaves this device (AES-256-GCM; the associated data binds
 * a sealed value to its owner, so opening it with other data fails). The key is made on first use
 * in the app's no-backup folder, once [attach] has named that folder.
 */
object DeviceSecretCipherPlugin {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    @Volatile private var keyFile: File? = null
    private var key: SecretKey? = null
    private val random = SecureRandom()

    @Synchronized
    fun attach(context: Context) {
        keyFile = File(context.noBackupFilesDir, "device_secret_v1.key")
        key = null
    }

    @Synchronized
    private fun deviceKey(): SecretKey {
        key?.let { return it }
        val file = checkNotNull(keyFile) { "device secret cipher is not attached" }
        val bytes = if (file.isFile) file.readBytes() else ByteArray(32).also { random.nextBytes(it); file.writeBytes(it) }
        return SecretKeySpec(bytes, "AES").also { key = it }
    }

    /** Returns the nonce and the ciphertext of [plain], Base64. */
    fun sealForNative(plain: ByteArray, aad: ByteArray): String {
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deviceKey(), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(aad)
        return Base64.encodeToString(nonce + cipher.doFinal(plain), Base64.NO_WRAP)
    }

    /** Opens what [sealForNative] sealed with the same [aad]; throws when the data or the key differ. */
    fun openForNative(sealed: String, aad: ByteArray): ByteArray {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, deviceKey(), GCMParameterSpec(TAG_BITS, bytes, 0, NONCE_BYTES))
        cipher.updateAAD(aad)
        return cipher.doFinal(bytes, NONCE_BYTES, bytes.size - NONCE_BYTES)
    }
}
