/*
 * A shared content URI, compared by its Uri value.
 */
package app.transfer

import android.net.Uri

data class UriInput(val uri: Uri) : ShareInput
