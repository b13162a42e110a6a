/*
 * Holds one list row's state: the catalog app, its status text, the button label and whether taps
 * act.
 */
package store.stefano.lynkinstaller.phone

data class PhoneAppUiState(
    val app: PhoneApp,
    val status: String,
    val action: String,
    val actionEnabled: Boolean
)
