/*
 * Lays out the linking details of a DeviceLinkResponse beneath an already prepared QR bitmap. From
 * top to bottom it shows the image, a short gap, a scan hint and the raw auth URL, all centred
 * horizontally in one column.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import android.graphics.Bitmap
import com.pritabex.app.R
import com.pritabex.app.data.model.DeviceLinkResponse

/** Scroll body of the device link dialog: the QR code, the scan hint and the auth URL. */
internal class DeviceLinkQrContent(
    val qrCode: Bitmap,
    val response: DeviceLinkResponse,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The bitmap is drawn in fixed 220 dp square bounds whatever its pixel size, with a
            // localized description for accessibility.
            Image(
                bitmap = this@DeviceLinkQrContent.qrCode.asImageBitmap(),
                contentDescription = stringResource(R.string.devices_qr_desc),
                modifier = Modifier.size(220.dp),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Account-scope invites show a hint with no code. Other invites format response.code
            // into the hint string, so the code can be either scanned or typed.
            Text(
                text = if (this@DeviceLinkQrContent.response.isAccountScopeInvite) {
                    stringResource(R.string.devices_scan_account)
                } else {
                    stringResource(R.string.devices_scan_or_code, this@DeviceLinkQrContent.response.code)
                },
            )
            // The auth URL is printed in full beneath the hint, in the small body style.
            Text(
                text = this@DeviceLinkQrContent.response.authUrl,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
