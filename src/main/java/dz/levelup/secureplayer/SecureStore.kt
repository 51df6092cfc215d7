package dz.levelup.secureplayer

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/** Stocke le jeton de l'élève dans le stockage chiffré fourni par AndroidX Security. */
class SecureStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Uses the AES256_GCM key scheme, as EncryptedSharedPreferences requires.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val preferences = openPreferences()

    /**
     * On any failure the file is deleted and recreated empty. This loses the token, lesson drafts
     * and installation id, so the user must log in again. The id also changes unless ANDROID_ID is
     * available.
     */
    private fun openPreferences(): SharedPreferences =
        try {
            createPreferences()
        } catch (_: Exception) {
            // If the encrypted preferences cannot be opened, delete them and start
            // over with a fresh file.
            appContext.deleteSharedPreferences(PREFS_NAME)
            createPreferences()
        }

    private fun createPreferences(): SharedPreferences =
        EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    var accessToken: String?
        get() = preferences.getString("access_token", null)
        set(value) = preferences.edit().putString("access_token", value).apply()

    fun clearSession() = preferences.edit().remove("access_token").apply()

    fun lessonDraft(key: String): String? = preferences.getString("lesson_draft_$key", null)

    fun saveLessonDraft(key: String, value: String?) {
        preferences.edit().apply {
            // A null value removes the draft instead of storing it.
            if (value == null) remove("lesson_draft_$key") else putString("lesson_draft_$key", value)
        }.apply()
    }

    /**
     * Identifiant technique d'installation pour la validation d'appareil.
     *
     * Basé sur l'ANDROID_ID quand l'appareil en fournit un, sinon sur un UUID aléatoire,
     * puis mémorisé dans le stockage chiffré.
     */
    val installationId: String
        get() {
            // The first read generates and stores the id. Later reads return that stored value
            // until the preferences are wiped.
            return preferences.getString("installation_id", null) ?: stableInstallationId()
                .also { preferences.edit().putString("installation_id", it).apply() }
        }

    private fun stableInstallationId(): String {
        val androidId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        // The prefix keeps ANDROID_ID-based ids apart from random UUIDs.
        return if (!androidId.isNullOrBlank()) "android-$androidId" else UUID.randomUUID().toString()
    }

    private companion object {
        const val PREFS_NAME = "secure_player"
    }
}
