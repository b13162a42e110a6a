/*
 * Drives ModeSelectActivity under Robolectric against the loopback backend from Stands, whose
 * access tokens last only 30 seconds here. Each test starts the activity, then either types into
 * the login sheet or signs in directly through AuthManager, and uses waitFor to wait for
 * background work. Results are read from the sheet fragment found by its tag, the activity's
 * views, the latest toast, the token store and the intents the activity started.
 */
package store.stefano.lynkinstaller

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.SecureTokenStore
import store.stefano.lynkinstaller.phone.PhoneCatalogApi

@RunWith(RobolectricTestRunner::class)
class ModeSelectActivityTest {
    @get:Rule val stands = Stands(tokenSeconds = 30)
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start and resume. The single pass of waitFor {
     * true } then idles the main looper once, so work the activity posted, such as showing the
     * sheet, has run before a test looks.
     */
    private fun start() = Robolectric.buildActivity(ModeSelectActivity::class.java).setup().get()
        .also { waitFor { true } }

    private fun ModeSelectActivity.sheet() =
        supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG) as LoginDialogFragment?

    private fun ModeSelectActivity.signInThroughSheet(email: String, password: String) {
        // requireView and requireViewById throw at once if the sheet or a field is missing, so a
        // broken layout fails here and not later in a wait.
        val view = sheet()!!.requireView()
        view.requireViewById<EditText>(R.id.username_input).setText(email)
        view.requireViewById<EditText>(R.id.password_input).setText(password)
        view.requireViewById<Button>(R.id.login_button).performClick()
    }

    @Test
    fun signedOutStartShowsTheLoginSheetThatCannotBeCancelled() {
        // Nothing signs in before start here, so the activity opens signed out and the sheet must
        // be present.
        val sheet = start().sheet()!!
        assertTrue(sheet.dialog!!.isShowing)
        assertFalse(sheet.isCancelable)
        // Checks both flags: the fragment's own flag and the flag on the Dialog it created. Back
        // and outside taps are handled by the Dialog, so the fragment flag alone would not prove
        // the sheet stays up.
        assertFalse(shadowOf(sheet.dialog).isCancelable)
    }

    @Test
    fun wrongPasswordShowsTheServersErrorInTheSheet() {
        val activity = start()
        activity.signInThroughSheet("mario@example.com", "wrong")
        val error = activity.sheet()!!.requireView().requireViewById<TextView>(R.id.login_error)
        waitFor { error.visibility == View.VISIBLE }
        assertEquals("Invalid login credentials", error.text.toString())
        assertEquals("Invalid login credentials", ShadowToast.getTextOfLatestToast())
        assertFalse(AuthManager(app).isAuthenticated())
    }

    @Test
    fun signInNamesTheUserClosesTheSheetAndSignOutBringsItBack() {
        val activity = start()
        activity.signInThroughSheet("mario@example.com", "secret123")
        val name = activity.requireViewById<TextView>(R.id.user_name_text)
        waitFor { activity.sheet() == null && name.text.toString() == "Mario" }
        // Either toast text is accepted, since the test does not fix which of the two messages is
        // shown last.
        assertTrue(ShadowToast.getTextOfLatestToast() in
            listOf(app.getString(R.string.mode_signed_in_as, "Mario"), app.getString(R.string.mode_login_success)))
        assertEquals(View.VISIBLE, name.visibility)

        activity.requireViewById<Button>(R.id.logout_button).performClick()
        // After logout the sheet is not only added back but showing, which proves the signed-out
        // path runs again.
        waitFor { activity.sheet()?.dialog?.isShowing == true }
        assertEquals(View.GONE, name.visibility)
        assertFalse(AuthManager(app).isAuthenticated())
    }

    @Test
    fun modeButtonsOpenTheirScreensOnlyWhenSignedIn() {
        val activity = start()
        activity.requireViewById<Button>(R.id.btn_vehicle_installer).performClick()
        activity.requireViewById<Button>(R.id.btn_phone_apps).performClick()
        // Both taps happen while signed out and start nothing, so there is no intent to pop.
        assertNull(shadowOf(activity).nextStartedActivity)

        // signIn goes through AuthManager on the test thread, not through the sheet. The buttons
        // read the session when clicked, so the same activity now lets them through. Each
        // nextStartedActivity call takes the next intent in the order they were started.
        stands.signIn()
        activity.requireViewById<Button>(R.id.btn_vehicle_installer).performClick()
        assertEquals(InstallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.requireViewById<Button>(R.id.btn_phone_apps).performClick()
        assertEquals(PhoneAppsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anExpiringAccessTokenIsRefreshedBeforeAnApiCall() {
        stands.signIn()
        val before = SecureTokenStore(app).getAccessToken()
        assertTrue(PhoneCatalogApi(app).fetchCatalog().apps.isNotEmpty())
        // No time passes between sign-in and the call, so the token only changes if the client
        // refreshes a token that has 30 seconds left.
        assertNotEquals(before, SecureTokenStore(app).getAccessToken())
    }

    @Test
    fun aRefusedRefreshReadsAsAnExpiredSession() {
        stands.signIn()
        // The restarted backend keeps tokens only in memory, so the refresh token from signIn is
        // unknown to it. The refresh fails with refresh_token_not_found, and the client must
        // report that as error_session_expired.
        stands.startBackend()
        val result = AuthManager(app).ensureValidSession()
        assertEquals(AuthResult.Error(app.getString(R.string.error_session_expired)), result)
    }
}
