/*
 * print walks the view tree depth first and stops at any view that is not visible, so hidden
 * branches print nothing, not even their children.
 */
package dz.levelup.secureplayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start: opens the launcher activity in Robolectric against the stand-in server, as Android
 * starts it, and prints what the screen shows. Run by `mvn -q test -Dtest=AppStart`.
 */
class AppStart : StandInTest() {
    @Test
    fun start() {
        val activity = launch(launcherIntent).get()
        // Two seconds of main-looper time let the work posted at launch run before the tree is
        // printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("== ${activity.javaClass.simpleName} (serveur : ${server.baseUrl})")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        // EditText and Button are both TextViews, so their cases must come before the TextView
        // case; an empty field prints its hint instead.
        when (view) {
            is EditText -> println("[ ${view.text.ifEmpty { view.hint }} ]")
            is Button -> println("< ${view.text} >")
            is TextView -> if (view.text.isNotBlank()) println(view.text)
            is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it)) }
        }
    }
}
