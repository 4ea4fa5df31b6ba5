/*
 * Joins a RelayScope, a prepared contact device grant and the repository into one Function0 whose
 * mode picks the action on invoke. Mode 0 publishes a new ContactDeviceGrantHolder for the scope's
 * owner as the pending grant. Mode 1 passes a wrapper of the grant to updateScope and schedules a
 * CleanupTask under the same owner. Any other mode checks the scope's store against the grant with
 * requireMatches and then clears the pending grant.
 */
package com.pritabex.app.data.repository;

import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class ClipboardGrantTask implements Function0 {
    public final int mode;
    public final RelayScope operation;
    public final ContactGrantRepository repository;
    public final PreparedContactDeviceGrant grant;
    /**
     * This constructor always uses mode 2, which drops the stored grant and then clears the pending
     * grant.
     */
    public ClipboardGrantTask(RelayScope relayScope, PreparedContactDeviceGrant preparedContactDeviceGrant, ContactGrantRepository contactGrantRepository) { this.mode = 2; this.operation = relayScope; this.grant = preparedContactDeviceGrant; this.repository = contactGrantRepository; }
    /**
     * Takes the mode directly: 0 publishes the pending holder, 1 updates the scope, and any other
     * value takes the requireMatches path.
     */
    public ClipboardGrantTask(ContactGrantRepository contactGrantRepository, RelayScope relayScope, PreparedContactDeviceGrant preparedContactDeviceGrant, int i) { this.mode = i; this.repository = contactGrantRepository; this.operation = relayScope; this.grant = preparedContactDeviceGrant; }
    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                MutableStateFlow mutableStateFlow = this.repository.pendingGrant;
                // The holder gets only the scope owner and the grant; its third argument is null.
                ContactDeviceGrantHolder value = new ContactDeviceGrantHolder(this.operation.owner, this.grant, null);
                mutableStateFlow.getClass();
                mutableStateFlow.setValue(value);
                return Unit.INSTANCE;
            }
            case 1: {
                androidx.compose.foundation.contextmenu.c_2 c_2Var = new androidx.compose.foundation.contextmenu.c_2(this.grant, 8);
                ContactGrantRepository contactGrantRepository = this.repository;
                RelayScope relayScope = this.operation;
                contactGrantRepository.updateScope(relayScope, c_2Var);
                // The scheduled CleanupTask uses mode 0, so it resets only pendingGrant and leaves
                // grantCache untouched.
                contactGrantRepository.scheduler.schedule(relayScope.owner, new CleanupTask(contactGrantRepository, 0));
                return Unit.INSTANCE;
            }
            default: {
                // The drop runs first. If it throws, the pending grant is not cleared.
                this.operation.getStore().requireMatches(this.grant);
                this.repository.pendingGrant.setValue(null);
                return Unit.INSTANCE;
            }
        }
    }
}
