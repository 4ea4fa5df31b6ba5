/*
 * Renders one row of the settings list, choosing its headline, supporting, leading and trailing
 * slots by caseId inside invoke. Cases 0 through 7 read the SettingsUiState held in source and
 * hand the SettingsViewModel in owner to the trailing control. Any other caseId treats owner as a
 * shared MutableState<Boolean> and source as a Context. The secondary constructor builds the first
 * kind, and the caller must pair each caseId with owner and source of the matching types.
 */
package app.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.join.ItemContentLambda
import app.ui.compose.ComposeContentLambda
import app.ui.contacts.SwitchableButtonContent
import com.pritabex.app.R
import java.text.DateFormat
import java.util.Date

/**
 * Content of one settings list item; [caseId] picks the item.
 * [owner] holds the view model, or the notification state for the last item;
 * [source] holds the UI state, or the context for the last item.
 */
@Suppress("UNCHECKED_CAST")
class SettingsItemRenderer(
    val caseId: Int,
    val owner: Any?,
    val source: Any?) : Function3<LazyItemScope, Composer, Int, Unit> {

  /**
   * Reorders its arguments into the primary constructor, so owner becomes the view model and
   * source the state, which is the pairing cases 0 to 7 expect.
   */
  constructor(
      state: State<SettingsUiState>,
      viewModel: SettingsViewModel,
      caseId: Int) : this(caseId, viewModel, state)

  /**
   * The casts in each branch are unchecked at compile time, so a caseId paired with the wrong
   * owner or source type fails with ClassCastException when the row is composed, not when the
   * renderer is built.
   */
  override fun invoke(
    receiver: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) = when (caseId) {
    0 -> {
      ListItem(
        headlineContent = SettingsComposables.headline1450,
        supportingContent = SettingsComposables.supporting1450,
        leadingContent = SettingsComposables.leading1450,
        trailingContent = SettingsScreenSlotLambda(
            owner as SettingsViewModel,
            source as State<SettingsUiState>,
            7
        )
      )
    }
    1 -> {
      val state = source as State<SettingsUiState>
      ListItem(
        headlineContent = SettingsComposables.headline1502,
        supportingContent = ItemContentLambda(
            state,
            2
        ),
        leadingContent = SettingsComposables.leading1502,
        trailingContent = SettingsScreenSlotLambda(
            owner as SettingsViewModel,
            state,
            8
        )
      )
    }
    2 -> {
      val state = source as State<SettingsUiState>
      ListItem(
        headlineContent = SettingsComposables.headline1524,
        supportingContent = ItemContentLambda(
            state,
            3
        ),
        leadingContent = SettingsComposables.leading1524,
        trailingContent = SettingsScreenSlotLambda(
            owner as SettingsViewModel,
            state,
            9
        )
      )
    }
    // Both headline and supporting text are built from state here, so this row's title follows
    // SettingsUiState, unlike rows whose headline is a fixed SettingsComposables slot.
    3 -> {
      val state = source as State<SettingsUiState>
      ListItem(
        headlineContent = ItemContentLambda(
            state,
            4
        ),
        supportingContent = ItemContentLambda(
            state,
            5
        ),
        leadingContent = SettingsComposables.leading1553,
        trailingContent = SettingsScreenSlotLambda(
            state,
            owner as SettingsViewModel,
            10
        )
      )
    }
    4 -> {
      val state = source as State<SettingsUiState>
      ListItem(
        headlineContent = SettingsComposables.headline1706,
        supportingContent = ItemContentLambda(
            state,
            8
        ),
        leadingContent = SettingsComposables.leading1706,
        trailingContent = SettingsScreenSlotLambda(
            owner as SettingsViewModel,
            state,
            11
        )
      )
    }
    5 -> {
      ListItem(
        headlineContent = SettingsComposables.headline1738,
        supportingContent = SettingsComposables.supporting1738,
        leadingContent = SettingsComposables.leading1738,
        trailingContent = SettingsScreenSlotLambda(
            owner as SettingsViewModel,
            source as State<SettingsUiState>,
            12
        )
      )
    }
    6 -> {
      val state = source as State<SettingsUiState>
      ListItem(
        headlineContent = SettingsComposables.headline1303,
        supportingContent = ItemContentLambda(
            state,
            9
        ),
        leadingContent = SettingsComposables.leading1303,
        trailingContent = SettingsScreenSlotLambda(
            owner as SettingsViewModel,
            state,
            13
        )
      )
    }
    7 -> {
      val state = source as State<SettingsUiState>
      // Branches on the ordinal, so they follow the declaration order of the delivery state's
      // constants: 0 gives active, 1 running and 2 not scheduled, and any further constant throws
      // NoWhenBranchMatchedException.
      val status = when (state.value.backgroundDeliveryState.ordinal) {
        0 -> {
          stringResource(R.string.settings_bg_active)
        }
        1 -> {
          stringResource(R.string.settings_bg_running)
        }
        2 -> {
          stringResource(R.string.settings_bg_not_scheduled)
        }
        else -> throw NoWhenBranchMatchedException()
      }
      // A timestamp of 0L means no run is recorded and shows the never text. Any other value is
      // read as epoch milliseconds and formatted with short date and time styles for the default
      // locale. For example, 0L gives settings_bg_never, while a nonzero time with
      // lastBackgroundDeliverySucceeded false gives settings_bg_last_retry filled with the
      // formatted time.
      val lastRun = if (state.value.lastBackgroundDeliveryAt == 0L) stringResource(R.string.settings_bg_never) else {
        val formattedTime = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT
        ).format(Date(state.value.lastBackgroundDeliveryAt))
        if (state.value.lastBackgroundDeliverySucceeded) stringResource(
            R.string.settings_bg_last_ok,
            formattedTime
        ) else stringResource(
            R.string.settings_bg_last_retry,
            formattedTime
        )
      }
      // The status and last-run strings go to ComposeContentLambda together, and the trailing
      // button receives only the view model, not the state.
      ListItem(
        headlineContent = SettingsComposables.backgroundDeliveryHeadline,
        supportingContent = ComposeContentLambda(
            10,
            status,
            lastRun
        ),
        leadingContent = SettingsComposables.backgroundDeliveryLeading,
        trailingContent = SettingsButtonContent(
            owner as SettingsViewModel,
            9
        )
      )
    }
    else -> {
      // In this branch owner is a Boolean state, not a view model. The supporting and trailing
      // slots receive the same MutableState instance, so they read one shared value rather than
      // separate copies.
      val ensureNotification = owner as MutableState<Boolean>
      ListItem(
        headlineContent = SettingsComposables.headline1362,
        supportingContent = SwitchableButtonContent(
            ensureNotification,
            6
        ),
        leadingContent = SettingsComposables.leading1362,
        trailingContent = ComposeContentLambda(
            11,
            source as Context,
            ensureNotification
        )
      )
    }
  }
}
