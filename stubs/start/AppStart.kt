// The app's start here: runs the stand-ins (backend, car) on loopback and launches the manifest's
// LAUNCHER activity under Robolectric, its host, printing what the screen shows. See the README.
package stubs.start

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import store.stefano.lynkinstaller.BuildConfig
import stubs.backend.Backend
import stubs.car.CarDevice

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Backend(File("target/stub-data/backend"), anonKey = BuildConfig.SUPABASE_ANON_KEY).start().use {
            CarDevice(File("stubs/car/state.json"), File("target/car-root")).start().use {
                val context = RuntimeEnvironment.getApplication()
                val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(launch.component!!.className) as Class<AppCompatActivity>
                val activity = Robolectric.buildActivity(type, launch).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                println("== ${activity.title} (${type.simpleName}) ==")
                show(activity.window.decorView, "")
                ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
                    println("== sheet over it (cancelable: ${shadowOf(dialog).isCancelable}) ==")
                    show(dialog.window!!.decorView, "")
                }
            }
        }
    }

    private fun show(view: View, indent: String) {
        if (!view.isShown) return
        when {
            view is EditText -> println("$indent[${view.hint ?: "field"}] ${view.text}")
            view is TextView && view.text.isNotBlank() -> println("$indent${if (view.isClickable) "(button) " else ""}${view.text}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it), indent) }
    }
}
