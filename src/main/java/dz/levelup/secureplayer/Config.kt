package dz.levelup.secureplayer

import android.content.Context

object Config {
    const val API_BASE_URL = "https://app.example/api/v1/"

    // The JVM property "levelup.apiBaseUrl", read at each request, may point the app at another
    // server, such as a local stand-in; API_BASE_URL stays the default.
    fun apiBaseUrl(): String = System.getProperty("levelup.apiBaseUrl") ?: API_BASE_URL

    // Origin (scheme, host and port) of the site that serves the public files beside the API.
    fun siteOrigin(): String = java.net.URI(apiBaseUrl()).resolve("/").toString().removeSuffix("/")

    fun versionName(context: Context): String {
        // A missing or blank version name becomes "0.0.0".
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty().ifBlank { "0.0.0" }
    }
}
