/*
 * Parsed catalog: format version, update stamp and enabled apps sorted by id.
 */
package store.stefano.lynkinstaller.phone

data class PhoneCatalogResult(
    val version: Int,
    val updatedAt: String,
    val apps: List<PhoneApp>,
)
