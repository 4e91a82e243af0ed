/*
 * Supplies two device identifiers: a random ID created once and kept in private shared
 * preferences, and a SHA-256 fingerprint recomputed on every call from the package name,
 * ANDROID_ID, manufacturer and model.
 */
package br.com.zalranix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

class DeviceIdentity(
    private val context: Context
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("zalranix_identity", Context.MODE_PRIVATE)

    /**
     * A missing or blank stored value is replaced by a new one, and apply saves it in the
     * background.
     */
    fun getOrCreate(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) return existing

        val created = "EVN-" + UUID.randomUUID().toString().uppercase(Locale.ROOT)
        prefs.edit().putString(KEY_DEVICE_ID, created).apply()
        return created
    }

    fun fingerprint(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val raw = listOf(
            context.packageName,
            androidId,
            Build.MANUFACTURER.orEmpty(),
            Build.MODEL.orEmpty()
        ).joinToString(separator = "|")

        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
