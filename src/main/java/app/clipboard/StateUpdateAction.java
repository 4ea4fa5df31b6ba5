/*
 * Makes one Function0 that writes a single MutableState, with $id$ choosing the write. Some
 * branches set Boolean.TRUE, Boolean.FALSE or null directly, and one flips the current Boolean.
 * The others call visibility or expansion helpers in the contacts, files, saved-clips and
 * main-screen code with true or false. Every branch returns Unit.INSTANCE and touches only the
 * captured state.
 */
package app.clipboard;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.saveable.Saver;

import java.util.List;

import app.injection.MainContentKt;
import app.injection.MainScreenContent;
import app.ui.contacts.ContactsComposablesKt;
import app.ui.files.FilesScreenKt;
import app.ui.savedclips.SavedClipsTabKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateUpdateAction implements Function0 {
    public final int $id$;
    /**
     * State written by every branch, whose value type must match what the selected branch stores.
     */
    public final MutableState state;

    public StateUpdateAction(MutableState mutableState, int id) {
        this.$id$ = id;
        this.state = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.$id$;
        MutableState mutableState = this.state;
        switch (i) {
            // Ids 0, 17, 25 and 26 set TRUE; ids 1, 18, 23, 24 and any id above 26 set FALSE.
            case 0:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 1:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 2:
                // Ids 2 and 6 hide, and ids 3 and 5 show, through the contacts dialog helper.
                ContactsComposablesKt.setDialogVisible(mutableState, false);
                return Unit.INSTANCE;
            case 3:
                ContactsComposablesKt.setDialogVisible(mutableState, true);
                return Unit.INSTANCE;
            case 4:
                // Ids 4, 7, 10, 11, 12 and 16 store null, so the state must accept a null value.
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 5:
                ContactsComposablesKt.setDialogVisible(mutableState, true);
                return Unit.INSTANCE;
            case 6:
                ContactsComposablesKt.setDialogVisible(mutableState, false);
                return Unit.INSTANCE;
            case 7:
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 8:
                // Ids 8 and 14 collapse the files menu; ids 9 and 15 hide the files sheet, and id
                // 13 shows it.
                FilesScreenKt.setMenuExpanded(mutableState, false);
                return Unit.INSTANCE;
            case 9:
                FilesScreenKt.setSheetVisible(mutableState, false);
                return Unit.INSTANCE;
            case 10:
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 11:
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 12: {
                Saver selectionSaver = FilesScreenKt.SelectionSaver;
                mutableState.setValue(null);
                return Unit.INSTANCE;
            }
            case 13:
                FilesScreenKt.setSheetVisible(mutableState, true);
                return Unit.INSTANCE;
            case 14:
                FilesScreenKt.setMenuExpanded(mutableState, false);
                return Unit.INSTANCE;
            case 15:
                FilesScreenKt.setSheetVisible(mutableState, false);
                return Unit.INSTANCE;
            case 16: {
                Saver selectionSaver = FilesScreenKt.SelectionSaver;
                mutableState.setValue(null);
                return Unit.INSTANCE;
            }
            case 17:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 18:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 19: {
                // The current value must be a non-null Boolean, since unboxing null throws; TRUE
                // becomes FALSE and FALSE becomes TRUE.
                boolean value = (Boolean) mutableState.getValue();
                mutableState.setValue(Boolean.valueOf(!value));
                return Unit.INSTANCE;
            }
            case 20:
                // Id 20 shows and id 21 hides the saved-clips menu through its helper.
                SavedClipsTabKt.setMenuVisible(mutableState, true);
                return Unit.INSTANCE;
            case 21:
                SavedClipsTabKt.setMenuVisible(mutableState, false);
                return Unit.INSTANCE;
            case 22:
                // Id 22 hides the state through the main-screen helper.
                MainScreenContent.setVisible(mutableState, false);
                return Unit.INSTANCE;
            case 23:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 24:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 25: {
                List tabs = MainContentKt.SavedTabSaver;
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            }
            case 26: {
                List tabs = MainContentKt.SavedTabSaver;
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            }
            default: {
                List tabs = MainContentKt.SavedTabSaver;
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            }
        }
    }
}
