/*
 * Tests the saved-clips view model and its tab under Robolectric, backed by an in-memory Room
 * database and ProtectedClipKeys with AndroidKeyStoreStandIn installed. One test drives the
 * composed tab through its editor by tapping and typing. The other calls the view model directly
 * through create, edit, favourite, protect, reveal and delete. Saves and loads finish
 * asynchronously, so both tests wait on the view model's uiState with awaitMain before asserting.
 */
package app.ui.savedclips

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.ProtectedClipKeys
import app.join.awaitMain
import app.join.hosted
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.repository.SavedClipStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class SavedClipsViewModelTest {
    /**
     * A new view model is built for each test instance. allowMainThreadQueries lets DAO calls made
     * on the main looper succeed. AndroidKeyStoreStandIn is installed right after
     * ProtectedClipKeys is constructed, before the store is handed to the view model.
     */
    private val vm = SavedClipsViewModel(
        SavedClipStore(
            Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
                .allowMainThreadQueries().build().savedClipDao(),
            ProtectedClipKeys().also { AndroidKeyStoreStandIn.install() },
        ),
        ApplicationProvider.getApplicationContext(),
    )
    /**
     * Re-reads the state on every access, so each use sees the latest saved copy. single() throws
     * unless exactly one clip exists.
     */
    private val clip get() = vm.uiState.value.clips.single()
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)

    @Test
    fun tabAddsAClipThroughTheEditor() {
        compose.setContent { SavedClipsTab(vm, rememberLazyListState()) }
        // The "Add clip" text is a descendant of the clickable node, so the search uses the
        // unmerged tree. OnClick is fired as a semantics action on that clickable parent.
        compose.onNode(hasClickAction() and hasAnyDescendant(hasText("Add clip")), useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Title").performTextInput("Door code")
        compose.onNodeWithText("Content").performTextInput("4711")
        compose.onNodeWithText("Save").performClick()
        // Saving is asynchronous. Waiting on the state before waitForIdle lets the list recompose
        // with the new row before the texts are looked up.
        awaitMain { vm.uiState.value.clips.isNotEmpty() }
        compose.waitForIdle()
        assertEquals("4711", clip.plainBody)
        compose.onNodeWithText("Door code").assertExists() // the row; the editor has closed
        compose.onNodeWithText("4711").assertExists() // an unprotected clip's body shows in its row
    }

    @Test
    fun createEditFavouriteProtectRevealAndDeleteWithUndo() {
        vm.startCreate()
        vm.updateEditor { it.copy(title = "Wi-Fi", body = "hunter2") }
        vm.saveEditor()
        // The create must finish first, because requestEdit below takes clip, which needs exactly
        // one row.
        awaitMain { vm.uiState.value.clips.size == 1 }

        vm.requestEdit(clip)
        // requestEdit loads the editor asynchronously, so the edit is applied only after the
        // stored body has appeared in it.
        awaitMain { vm.uiState.value.editor?.body == "hunter2" }
        vm.updateEditor { it.copy(body = "hunter3", isFavorite = true) }
        vm.saveEditor()
        awaitMain { clip.isFavorite }
        assertEquals("hunter3", clip.plainBody)

        // Protected: the body is sealed and shows only after the unlock prompt succeeds.
        vm.requestToggleProtection(clip)
        awaitMain { clip.isProtected }
        // Once the clip is protected, its row carries no plain body.
        assertNull(clip.plainBody)
        vm.requestToggleReveal(clip)
        // Revealing a protected clip first sets authPending. Until authentication succeeds,
        // shareText returns null for it.
        assertTrue(vm.uiState.value.authPending)
        assertNull(vm.shareText(clip))
        // onAuthSuccess completes the pending reveal. It puts the decrypted body into revealed
        // under the clip id and clears authPending, after which shareText returns that body.
        vm.onAuthSuccess()
        awaitMain { vm.uiState.value.revealed[clip.id] == "hunter3" }
        assertFalse(vm.uiState.value.authPending)
        assertEquals("hunter3", vm.shareText(clip))

        // Undo keeps the clip; confirming removes it.
        vm.requestDelete(clip)
        vm.cancelDelete()
        // cancelDelete clears the pending confirmation and leaves the single row, so clip still
        // resolves for the second request.
        assertNull(vm.uiState.value.confirmDelete)
        vm.requestDelete(clip)
        vm.confirmDelete()
        awaitMain { vm.uiState.value.clips.isEmpty() }
    }
}
