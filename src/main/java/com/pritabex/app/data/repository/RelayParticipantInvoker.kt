/*
 * Adapts a five-argument relay participant lookup into a Function5 that runs
 * RelayParticipantAction inside the holder store's identity scope for the key state's owner.
 */
package com.pritabex.app.data.repository

import app.trust.ContactKeyCustodyLoadResult

private class RelayParticipantInvoker(
        private val holder: ClientHolder,
        private val keyState: ApprovalKeyState,
    ) :
        Function5<
            String,
            String,
            Long,
            Long,
            Boolean,
            ContactKeyCustodyLoadResult,
        > {
        override fun invoke(
            relay: String,
            participant: String,
            accountRevision: Long,
            credentialGeneration: Long,
            authenticated: Boolean,
        ): ContactKeyCustodyLoadResult {
            // All five arguments are forwarded unchanged, and the action's
            // ContactKeyCustodyLoadResult is what withIdentity returns.
            return holder.store.withIdentity(keyState.owner) {
                RelayParticipantAction(holder, relay, participant, accountRevision, credentialGeneration, authenticated).invoke()
            }
        }
    }
