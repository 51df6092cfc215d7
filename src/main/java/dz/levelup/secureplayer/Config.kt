package dz.levelup.secureplayer

import android.content.Context

object Config {
    const val API_BASE_URL = "https://app.example/api/v1/"

    fun versionName(context: Context): String {
        // A missing or blank version name becomes "0.0.0".
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty().ifBlank { "0.0.0" }
    }
}
