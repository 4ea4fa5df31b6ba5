package app.ui.savedclips

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.ProtectedClipKeys
import app.join.awaitMain
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.repository.SavedClipStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class SavedClipsViewModelTest {
    private val vm = SavedClipsViewModel(
        SavedClipStore(
            Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
                .allowMainThreadQueries().build().savedClipDao(),
            ProtectedClipKeys().also { AndroidKeyStoreStandIn.install() },
        ),
        ApplicationProvider.getApplicationContext(),
    )
    private val clip get() = vm.uiState.value.clips.single()

    @Test
    fun createEditFavouriteProtectRevealAndDeleteWithUndo() {
        vm.startCreate()
        vm.updateEditor { it.copy(title = "Wi-Fi", body = "hunter2") }
        vm.saveEditor()
        awaitMain { vm.uiState.value.clips.size == 1 }

        vm.requestEdit(clip)
        awaitMain { vm.uiState.value.editor?.body == "hunter2" }
        vm.updateEditor { it.copy(body = "hunter3", isFavorite = true) }
        vm.saveEditor()
        awaitMain { clip.isFavorite }
        assertEquals("hunter3", clip.plainBody)

        // Protected: the body is sealed and shows only after the unlock prompt succeeds.
        vm.requestToggleProtection(clip)
        awaitMain { clip.isProtected }
        assertNull(clip.plainBody)
        vm.requestToggleReveal(clip)
        assertTrue(vm.uiState.value.authPending)
        assertNull(vm.shareText(clip))
        vm.onAuthSuccess()
        awaitMain { vm.uiState.value.revealed[clip.id] == "hunter3" }
        assertFalse(vm.uiState.value.authPending)
        assertEquals("hunter3", vm.shareText(clip))

        // Undo keeps the clip; confirming removes it.
        vm.requestDelete(clip)
        vm.cancelDelete()
        assertNull(vm.uiState.value.confirmDelete)
        vm.requestDelete(clip)
        vm.confirmDelete()
        awaitMain { vm.uiState.value.clips.isEmpty() }
    }
}
