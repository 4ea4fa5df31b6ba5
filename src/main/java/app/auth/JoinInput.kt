/*
 * What the join screen makes of the pasted text: an auth link, an invite link, a six-digit
 * pairing code, an invite code, or nothing usable.
 */
package app.auth

internal class AuthApprovalInput(val approval: ParsedAuthLink)

internal class InviteInput(val invite: ParsedInvite)

internal class PairingCodeInput(val code: String)

internal class PhraseInput(val phrase: String)

internal object InvalidInput

internal object JoinInputParser {
    fun parseInvite(input: String): ParsedInvite? = app.auth.parseInvite(input)

    fun parsePhrase(input: String): String? = validInviteCode(input)
}
