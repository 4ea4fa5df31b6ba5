package app.ui.files

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import com.pritabex.app.data.repository.RepairJob

/** Confirm button label of the repair dialog; a "current" job is finished, otherwise a new one is created. */
@Composable
internal fun RowScope.RowContent(job: RepairJob) {
    Text(
        if (job.status == "current") {
            stringResource(R.string.files_repair_finish)
        } else {
            stringResource(R.string.files_repair_create)
        },
    )
}

/** Body text of the repair dialog. */
@Composable
internal fun ColumnScope.ColumnContent(job: RepairJob) {
    Text(
        if (job.status == "current") {
            stringResource(R.string.files_repair_finish_body)
        } else {
            stringResource(R.string.files_repair_new_body)
        },
    )
}
