/*
 * Decides whether this build and device may play protected videos. Checks run in order and the
 * first refusal returns with its reason: a debuggable app, then emulator build properties, then
 * known su paths. Playback is allowed only when all three pass.
 */
package dz.levelup.secureplayer

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import java.io.File

object SecurityChecks {
    data class Result(val allowed: Boolean, val reason: String? = null)

    fun evaluate(context: Context): Result {
        /**
         * Checked first, so a debug build is refused even on a real device.
         */
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            return Result(false, "Les versions de développement ne lisent pas les vidéos protégées.")
        }

        // Détection simple des émulateurs et des appareils rootés ; elle n'est pas une
        // sécurité absolue.
        val emulator = Build.FINGERPRINT.startsWith("generic") ||
            Build.MODEL.contains("Emulator", ignoreCase = true) ||
            Build.HARDWARE.contains("goldfish", ignoreCase = true) ||
            Build.HARDWARE.contains("ranchu", ignoreCase = true)
        if (emulator) {
            return Result(false, "Les émulateurs ne peuvent pas lire les vidéos protégées.")
        }

        val suspiciousPaths = listOf(
            "/system/app/Superuser.apk",
            "/system/xbin/su",
            "/system/bin/su",
            "/sbin/su",
        )
        /**
         * Only the presence of the files is checked; they are never opened or run.
         */
        if (suspiciousPaths.any { File(it).exists() }) {
            return Result(false, "Les appareils rootés ne peuvent pas lire les vidéos protégées.")
        }

        return Result(true)
    }
}
