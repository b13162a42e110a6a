/*
 * Robolectric tests drive InstallActivity through its buttons, login dialog and VIN sheet, and
 * also call VehicleVinReader and AdbClient directly. The Stands rule supplies the car, whose
 * per-user packages, permission grants, files and started activities the tests read back. Each
 * test opens a fresh activity through open, which also runs the screen's automatic scan. Most
 * clicks go through click, which then waits in idle until the scan button is enabled again, taken
 * as the sign that the screen's background work has ended, so assertions read settled state.
 */
package store.stefano.lynkinstaller

import android.content.DialogInterface
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import store.stefano.lynkinstaller.adb.AdbClient
import store.stefano.lynkinstaller.adb.VehicleVinReader
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthSessionTransfer

/** The install screen against the stand-ins: a backend and a car on loopback, the car also the Wi-Fi gateway. */
@RunWith(RobolectricTestRunner::class)
class InstallActivityTest {
    @get:Rule val stands = Stands()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var act: InstallActivity

    /**
     * Defaults to the activity's window; pass a dialog's view to search there instead. The !!
     * makes a missing view fail at the lookup.
     */
    private fun <T : View> v(id: Int, root: View = act.window.decorView): T = root.findViewById<T>(id)!!
    private val status get() = v<TextView>(R.id.status_text).text.toString()
    private val host get() = v<EditText>(R.id.host_input).text.toString()
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * The status expected after a gateway hit, built from the same string resource the screen
     * formats.
     */
    private val found get() = str(R.string.status_car_found, "127.0.0.1 (gateway)")

    /** Opens the screen (its automatic scan runs) with 127.0.0.1 as the Wi-Fi gateway, or none. */
    private fun open(gateway: Boolean = true) {
        // Without this DHCP gateway the scan has no gateway candidate. setup() drives the activity
        // to resumed, which starts the automatic scan that idle then waits out.
        if (gateway) shadowOf(app.getSystemService(WifiManager::class.java)).setDhcpInfo(DhcpInfo().apply { this.gateway = 0x0100007f })
        act = Robolectric.buildActivity(InstallActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = waitFor { v<View>(R.id.scan_button).isEnabled }

    private fun click(id: Int) {
        v<View>(id).performClick()
        idle()
    }

    /** Presses Install and waits for the VIN sheet. */
    private fun vinSheet(): View {
        v<View>(R.id.install_button).performClick()
        var sheet: View? = null
        // The sheet is added asynchronously after the click, so the fragment manager is polled
        // until its view exists.
        waitFor { sheet = act.supportFragmentManager.findFragmentByTag("VinDialogFragment")?.view; sheet != null }
        return sheet!!
    }

    @Test
    fun scanFindsTheCarAtTheGatewayOnOpenAndOnRequest() {
        stands.car()
        open()
        assertEquals(found, status)
        assertEquals("127.0.0.1", host)
        // Clearing the host shows that the requested scan, not the earlier one, fills it in.
        v<EditText>(R.id.host_input).setText("")
        click(R.id.scan_button)
        assertEquals(found, status)
        assertEquals("127.0.0.1", host)
    }

    @Test
    fun scanWithoutCarOrGatewayReportsNotFoundAndToastsOnlyWhenAsked() {
        open(gateway = false)
        assertEquals(str(R.string.status_car_not_found), status)
        // The automatic scan only sets the status; the toast appears only after the button press.
        assertNull(ShadowToast.getLatestToast())
        click(R.id.scan_button)
        assertEquals(str(R.string.status_car_not_found), status)
        assertEquals(str(R.string.status_car_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun connectUsesHostAndPortAndWithoutHostScansInstead() {
        stands.car(5556)
        open() // the automatic scan probes the gateway on 5555: nothing there
        assertEquals(str(R.string.status_car_not_found), status)
        v<EditText>(R.id.host_input).setText("127.0.0.1")
        v<EditText>(R.id.port_input).setText("5556")
        click(R.id.connect_button)
        // Connect uses the typed host and port directly, so 5556 succeeds where the scan on 5555
        // failed.
        assertEquals(str(R.string.status_connected, "127.0.0.1", "5556"), status)
        v<EditText>(R.id.host_input).setText("")
        // With an empty host, Connect toasts and scans instead; that scan uses the typed port 5556
        // and finds the car at the gateway.
        click(R.id.connect_button)
        assertEquals(str(R.string.error_host_required), ShadowToast.getTextOfLatestToast())
        assertEquals(found, status)
        assertEquals("127.0.0.1", host)
    }

    @Test
    fun installSignsInFirstThenInstallsGrantsBothUsersAndHandsTheSessionToTheStore() {
        // The store starts installed for user 11 only, so the install must add it for user 10 and
        // grant permissions for both users.
        val car = stands.car().apply { packages(11) += STORE }
        open()
        v<View>(R.id.install_button).performClick()
        var login: View? = null
        // No session exists yet, so Install opens the login dialog first.
        waitFor { login = act.supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG)?.view; login != null }
        v<EditText>(R.id.username_input, login!!).setText("mario@example.com")
        v<EditText>(R.id.password_input, login!!).setText("secret123")
        v<View>(R.id.login_button, login!!).performClick()
        waitFor { status == str(R.string.status_install_success) }
        assertTrue(STORE in car.packages(10))
        assertTrue(car.grants.any { it.startsWith("10 $STORE ") } && car.grants.any { it.startsWith("11 $STORE ") })
        // The bootstrap file on the car must equal the JSON of the session now saved on the phone,
        // at user 10's path.
        assertEquals(
            AuthSessionTransfer.toJson(AuthManager(app).sessionForTransfer()!!),
            car.file(AuthSessionTransfer.remoteBootstrapPath(10)).readText(),
        )
        assertTrue("10 $STORE/.LoginActivity" in car.started)
    }

    @Test
    fun signOutClosesTheScreen() {
        stands.signIn()
        open(gateway = false)
        click(R.id.logout_button)
        assertTrue(act.isFinishing)
        assertFalse(AuthManager(app).isAuthenticated())
    }

    @Test
    fun installOnCarWithoutVinAsksForOneAndStopsWhenCancelled() {
        stands.signIn()
        // Without this property the car reports no VIN, so Install asks for one in the sheet.
        val car = stands.car().apply { props.remove(VIN_KEY) }
        open()
        val sheet = vinSheet()
        val error = v<TextView>(R.id.vin_error, sheet)
        fun confirm(vin: String) {
            v<EditText>(R.id.vin_input, sheet).setText(vin)
            v<View>(R.id.vin_confirm_button, sheet).performClick()
        }
        confirm("   ")
        assertEquals(str(R.string.login_error_no_vin), error.text.toString())
        // Contains the letter O, which the VIN check rejects.
        confirm("L6TB7A2D5PE00O123")
        assertEquals(str(R.string.login_error_invalid_vin), error.text.toString())
        // Lower case with surrounding spaces is accepted, and the install then completes.
        confirm(" l6tb7a2d5pe000123 ")
        idle()
        assertEquals(str(R.string.status_install_success), status)
        assertTrue(STORE in car.packages(10))

        // A second Install asks again; cancelling stops with the VIN-required status.
        v<View>(R.id.vin_cancel_button, vinSheet()).performClick()
        idle()
        assertEquals(str(R.string.status_vin_required), status)
    }

    @Test
    fun installStopsWithTheServerErrorWhenTheVinBelongsToAnotherAccount() {
        // Another account binds the VIN first, then the default account signs in, so the server
        // refuses the binding and its message becomes the status verbatim.
        stands.signIn("giulia@example.com", "secret456")
        AuthManager(app).bindVin(VIN)
        stands.signIn()
        val car = stands.car()
        open()
        click(R.id.install_button)
        assertEquals("VIN already bound to another account", status)
        assertFalse(STORE in car.packages(10))
    }

    @Test
    fun uninstallAfterConfirmRemovesTheStoreForDriverAndPassenger() {
        val car = stands.car().apply { packages(10) += STORE; packages(11) += STORE }
        open()
        // The removal runs only after the confirmation dialog's positive button is pressed.
        v<View>(R.id.uninstall_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(str(R.string.status_uninstall_success), status)
        assertFalse(STORE in car.packages(10) || STORE in car.packages(11))
    }

    @Test
    fun parseVinAcceptsEmbeddedLowerCaseAndSeparatedVinsOnly() {
        // Each raw text maps to the VIN parseVin must return, or to null; the letters I, O and Q
        // and blank input are rejected.
        mapOf(
            "[persist.vehicle.vin]: [L6TB7A2D5PE000123]" to VIN,
            "l6tb7a2d5pe000123\r\n" to VIN,
            "L6T-B7A2D 5PE.000123" to VIN,
            "L6TB7A2D5PE00O123" to null,
            "L6TB7A2D5PE00I123" to null,
            "L6TB7A2D5PE00Q123" to null,
            "WVWZZZ1JZXW000001" to null,
            "  " to null,
        ).forEach { (raw, vin) -> assertEquals(raw, vin, VehicleVinReader.parseVin(raw)) }
    }

    @Test
    fun readViaAdbFindsAVinOnlyInTheGetpropDump() {
        // The VIN sits only under another property key, so readViaAdb must find it by searching
        // the full getprop output.
        val car = stands.car().apply { props.remove(VIN_KEY); props["vendor.ecarx.chassis.vin_code"] = "L6TB7A2D5PE000456" }
        // Connects to the car's port directly, without the activity.
        val adb = AdbClient(app).apply { connect("127.0.0.1", car.port) }
        assertEquals("L6TB7A2D5PE000456", VehicleVinReader.readViaAdb(adb))
    }

    @Test
    fun pushTextFileLongerThanOneChunkArrivesWhole() {
        val car = stands.car().apply { file("/data/local/tmp").mkdirs() }
        val adb = AdbClient(app).apply { connect("127.0.0.1", car.port) }
        // Ten characters including one two-byte UTF-8 character, repeated 500 times: 5000
        // characters, 5500 bytes, compared back as text.
        val text = "Lynk è 01\n".repeat(500)
        assertTrue(adb.pushTextFile("/data/local/tmp/big.txt", text).success)
        assertEquals(text, car.file("/data/local/tmp/big.txt").readText())
    }

    private companion object {
        const val STORE = "store.stefano.appstore"
        const val VIN = "L6TB7A2D5PE000123"
        const val VIN_KEY = "persist.vehicle.vin"
    }
}
