/*
 * Dismiss click handler: it sets the launch gate's state flow to HandoffStatus.Dismissed and then
 * calls onDismiss, so the status is already Dismissed when onDismiss runs.
 */
package app.ui.files;

import kotlinx.coroutines.flow.MutableStateFlow;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DismissAction implements Function0 {
    public final int kind;
    public final LaunchGate state;
    public final Function0 onDismiss;

    public DismissAction(LaunchGate state, Function0 onDismiss, int kind) {
        super();
        this.kind=kind;
        this.state=state;
        this.onDismiss=onDismiss;
    }

    public final Object invoke() {
        MutableStateFlow mutableStateFlow = this.state.flow;
        Object value = HandoffStatus.Dismissed;
        mutableStateFlow.setValue(value);
        
        this.onDismiss.invoke();

        return Unit.INSTANCE;
    }
}
