package store.stefano.lynkinstaller

import android.os.Looper
import java.io.File
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.stefano.lynkinstaller.auth.AuthManager
import stubs.backend.Backend
import stubs.car.CarDevice

/** The stand-ins for one test, on loopback: a backend on its own copy of the sample data, and cars on demand. */
class Stands(private val tokenSeconds: Long = 3600) : ExternalResource() {
    val data: File = Files.createTempDirectory("backend").toFile()
    lateinit var backend: Backend
    private val cars = mutableListOf<CarDevice>()

    override fun before() {
        File("target/stub-data/backend").copyRecursively(data)
        startBackend()
    }

    override fun after() {
        backend.close()
        cars.forEach { it.close(); it.root.deleteRecursively() }
        data.deleteRecursively()
    }

    /** A restart forgets every token the backend issued. */
    fun startBackend() {
        if (::backend.isInitialized) backend.close()
        backend = Backend(data, anonKey = BuildConfig.SUPABASE_ANON_KEY, tokenSeconds = tokenSeconds).start()
    }

    fun car(port: Int = 5555): CarDevice =
        CarDevice(File("stubs/car/state.json"), Files.createTempDirectory("car").toFile(), port).start().also { cars += it }

    fun signIn(email: String = "mario@example.com", password: String = "secret123") =
        AuthManager(RuntimeEnvironment.getApplication()).signIn(email, password)
}

/** Runs the main looper until [done] holds, while background work (IO, the stand-ins) goes on. */
fun waitFor(seconds: Int = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
