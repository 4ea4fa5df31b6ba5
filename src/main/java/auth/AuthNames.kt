package auth

import android.net.Uri
import app.auth.Account
import app.auth.ParsedAuthLink
import app.auth.ParsedInvite
import app.auth.SecureUrls
import app.auth.originOf

/** The signed-in identity, under the name the first commit's merged lambdas use for it. */
typealias AccountIdentity = Account

/** An auth deep link (id, secret, optional server), under the name the first commit's merged lambdas use for it. */
typealias SignInLink = ParsedAuthLink

val AccountIdentity.accountId: String get() = id

val SignInLink.challengeId: String get() = authId

val SignInLink.token: String get() = secret

/** Invite links as the join lambdas read them: the built parser and the link's server origin. */
internal object InviteLinks {
    fun parseInvite(uri: Uri): ParsedInvite? = app.auth.parseInvite(uri.toString())

    fun serverUrlFromLink(link: String): String? = originOf(link)
}

internal object ServerUrls {
    /** A server address the app may use, normalized; anything else is null. */
    fun normalize(url: String?): String? = SecureUrls.normalizeUrl(url)
}

/** An onboarding operation, under the name the first commit's merged lambdas use for it. */
typealias AuthContext = app.auth.SessionHolder

val AuthContext.snapshot: app.auth.AuthSessionSnapshot get() = session
