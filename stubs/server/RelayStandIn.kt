/*
 * Stand-in for the app's server (the relay), for tests and for running the app on this machine.
 * A small working HTTP server on com.sun.net.httpserver and Gson that keeps all state in memory:
 * accounts and devices, e-mail sign-in codes and links (written to its own log instead of mailed), tokens
 * and refresh, device join requests and approval, clipboard events and deliveries, contact key
 * sets and offers, account clipboard key envelopes, chunked share-link uploads and downloads,
 * own-device file uploads in chunks with each device's inbox and downloads, contact transfers, remote browsing (a desktop's browse listener takes the requests addressed to
 * it at remote/host/requests and answers them), contacts, invites and folders, push tokens and
 * account deletion. Billing is not rebuilt: every account is on the free plan and checkout is
 * unavailable. Paths are the ones PritaBexApi and ContactsApi name.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class RelayStandIn(port: Int = 0, private val accessTtlMs: Long = 3_600_000L) {
  class User(val id: String, val email: String) {
    val contacts = linkedMapOf<String, String?>() // contact user id to nickname
    val blocked = mutableSetOf<String>()
    var deleteCode: String? = null
  }

  class Device(val id: String, var userId: String, var name: String, val platform: String) {
    var revoked = false
    var clipboardEnabled = true
    var e2ePublicKey: String? = null
    var lastSeen = System.currentTimeMillis()
    var pushToken: String? = null
  }

  class Token(val deviceId: String, val expiresAt: Long)

  class Invite(val id: String, val scope: String, val userId: String, val deviceName: String, val folderId: String?) {
    var folderKey: Pair<String?, String?> = null to null
    // Six digits for contact invites; an account invite's code is longer, since the join screen
    // reads six digits as a sign-in code from another device.
    val shortCode = if (scope == "account") UUID.randomUUID().toString().take(13) else (100000 + random.nextInt(900000)).toString()
    val secret = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
    val expiresAt: Instant = Instant.now().plusSeconds(3600)
    var status = "pending"
  }

  class JoinRequest(val id: String, val invite: Invite, val deviceId: String, val deviceName: String, val platform: String, val publicKey: String?) {
    var status = "pending"
    var grant: JsonObject? = null
    val createdAt: Instant = Instant.now()
  }

  class Upload(val id: String, val userId: String, val activityId: String, val contentHash: String, val size: Long, val hours: Int, val maxDownloads: Int?) {
    val chunks = sortedMapOf<Int, ByteArray>()
    val total = ((size + CHUNK - 1) / CHUNK).toInt()
  }

  /** An own-device file upload addressed to one device; once complete its record lands in that device's inbox. */
  class FileUpload(val id: String, val operationId: String, val sender: Device, val targetDeviceId: String, val name: String, val contentHash: String, val size: Long,
                   val envelope: JsonObject?) {
    val chunks = sortedMapOf<Int, ByteArray>()
    val total = maxOf(1, ((size + CHUNK - 1) / CHUNK).toInt())
    var record: MutableMap<String, Any?>? = null
  }

  class Link(val token: String, val upload: Upload, val createdAt: Instant) {
    var downloads = 0
    var revokedAt: Instant? = null
    val expiresAt: Instant = createdAt.plusSeconds(upload.hours * 3600L)
  }

  class Reply(val status: Int, val body: Any? = null, val headers: Map<String, String> = emptyMap())

  inner class Call(val exchange: HttpExchange, val groups: List<String>, val device: Device?) {
    val body: ByteArray = exchange.requestBody.readBytes()
    val json: JsonObject by lazy { if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body)).asJsonObject }
    val query: Map<String, String> =
      exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
      }
    val user: User get() = users.getValue(device!!.userId)
    fun str(name: String): String? = json.get(name)?.takeUnless { it.isJsonNull }?.asString
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
  }

  private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handle: (RelayStandIn.Call) -> Reply)

  private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val gson: Gson = GsonBuilder().serializeNulls().create()
  private val routes = mutableListOf<Route>()
  val log = CopyOnWriteArrayList<String>()
  val users = linkedMapOf<String, User>()
  val devices = linkedMapOf<String, Device>()
  private val emailCodes = mutableMapOf<String, String>()
  private val authLinks = mutableMapOf<String, Pair<String, String>>() // auth id to e-mail, secret
  private val accessTokens = mutableMapOf<String, Token>()
  private val refreshTokens = mutableMapOf<String, String>()
  private val folders = linkedMapOf<String, MutableMap<String, Any?>>()
  private val folderMembers = mutableMapOf<String, MutableMap<String, String>>() // folder to user to status
  private val invites = linkedMapOf<String, Invite>()
  val joinRequests = linkedMapOf<String, JoinRequest>()
  private val events = mutableListOf<MutableMap<String, Any?>>()
  private val applies = mutableListOf<Map<String, Any?>>()
  private val keySets = mutableMapOf<String, MutableMap<String, Any?>>()
  private val directory = mutableMapOf<String, Pair<Long, Long>>() // participant to revision, grant epoch
  private val offers = linkedMapOf<String, JsonObject>()
  private val offerPayloads = mutableMapOf<String, ByteArray>()
  private val claims = mutableMapOf<String, Pair<String, String>>() // offer to attempt, token
  private val uploads = mutableMapOf<String, Upload>()
  private val links = linkedMapOf<String, Link>()
  val transfers = linkedMapOf<String, MutableMap<String, Any?>>()
  private val transferPayloads = mutableMapOf<String, ByteArray>()
  private val fileUploads = linkedMapOf<String, FileUpload>()
  private val files = linkedMapOf<String, MutableMap<String, Any?>>() // file record id to its record
  private val fileContents = mutableMapOf<String, ByteArray>()
  private val browseRequests = linkedMapOf<String, MutableMap<String, Any?>>()
  private val accountKeys = mutableMapOf<String, ByteArray>() // user id to its account clipboard key
  private val browseBlobs = mutableMapOf<String, ByteArray>() // request id to the file a desktop answered a fetch with
  private val browseListeners = mutableMapOf<String, Long>() // device id to the last time its browse listener asked
  private val fileEvents = mutableListOf<Map<String, Any?>>()
  private val registrations = mutableMapOf<String, String>() // device to its manual-transfer registration
  private var nextEventId = 1L

  val port: Int get() = http.address.port
  val url: String get() = "http://localhost:$port"

  fun start(): RelayStandIn {
    http.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
    http.executor = Executors.newCachedThreadPool()
    http.start()
    return this
  }

  fun stop() = http.stop(0)

  /** The short code an account invite can be joined with, as the inviting device shows it. */
  fun inviteCode(inviteId: String): String? = invites[inviteId]?.shortCode

  /** The last e-mail code written to the log for this address. */
  fun lastCode(email: String): String? = emailCodes[email.trim().lowercase()]

  private fun note(line: String) {
    log += line
    println("[relay] $line")
  }

  private fun serve(exchange: HttpExchange) {
    val path = exchange.requestURI.rawPath.trimStart('/')
    val reply = try {
      val matching = routes.filter { it.pattern.matches(path) }
      val route = matching.firstOrNull { it.method == exchange.requestMethod }
      if (route == null) {
        Reply(if (matching.isEmpty()) 404 else 405, error("not_found"))
      } else {
        val device = bearer(exchange)
        if (route.auth && device == null) {
          exchange.requestBody.readBytes()
          Reply(401, error("invalid_token"))
        } else {
          device?.lastSeen = System.currentTimeMillis()
          val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
          route.handle(Call(exchange, groups, device))
        }
      }
    } catch (e: Exception) {
      Reply(400, error("bad_request: ${e.message}"))
    }
    val bytes = when (val body = reply.body) {
      null -> null
      is ByteArray -> body
      else -> gson.toJson(body).toByteArray()
    }
    reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
    if (bytes != null && reply.status != 204) {
      exchange.responseHeaders.add("Content-Type", if (reply.body is ByteArray) "application/octet-stream" else "application/json")
      exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    } else {
      exchange.sendResponseHeaders(reply.status, -1)
      exchange.close()
    }
  }

  private fun bearer(exchange: HttpExchange): Device? {
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
    val entry = accessTokens[token] ?: return null
    if (entry.expiresAt < System.currentTimeMillis()) return null
    return devices[entry.deviceId]?.takeUnless { it.revoked || it.userId !in users }
  }

  private fun route(method: String, path: String, auth: Boolean = true, handle: (Call) -> Reply) {
    routes += Route(method, Regex(path.replace(Regex("\\{[a-zA-Z]+\\}"), "([^/]+)")), auth, handle)
  }

  private fun error(code: String, extra: Map<String, Any?> = emptyMap()) = mapOf("error" to code) + extra

  private fun ok(body: Any?) = Reply(200, body)

  private fun id() = UUID.randomUUID().toString().replace("-", "")

  private fun secret(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

  private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

  private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

  /** HKDF-SHA256 with a 32-byte output. */
  private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }
    val prk = mac.doFinal(ikm)
    return mac.run { init(SecretKeySpec(prk, "HmacSHA256")); update(info); update(1); doFinal() }
  }

  private fun issueTokens(device: Device): Pair<String, String> {
    refreshTokens.entries.removeIf { it.value == device.id }
    val access = secret()
    val refresh = secret()
    accessTokens[access] = Token(device.id, System.currentTimeMillis() + accessTtlMs)
    refreshTokens[refresh] = device.id
    return access to refresh
  }

  private fun dropDevice(device: Device) {
    device.revoked = true
    accessTokens.entries.removeIf { it.value.deviceId == device.id }
    refreshTokens.entries.removeIf { it.value == device.id }
  }

  private fun ownFolder(user: User): MutableMap<String, Any?> =
    folders.values.firstOrNull { it["userId"] == user.id }
      ?: mutableMapOf<String, Any?>("folderId" to id(), "userId" to user.id, "displayName" to "PritaBex", "defaultScope" to "account")
        .also { folders[it["folderId"] as String] = it }

  private fun tokenInfo(d: Device, access: String, refresh: String) =
    mapOf("deviceId" to d.id, "deviceName" to d.name, "userId" to d.userId, "accessToken" to access, "refreshToken" to refresh)

  private fun deviceJson(d: Device) = mapOf(
    "deviceId" to d.id, "deviceName" to d.name, "platform" to d.platform,
    "lastSeenAtUtc" to Instant.ofEpochMilli(d.lastSeen).toString(), "isRevoked" to d.revoked,
    "isOnline" to (System.currentTimeMillis() - d.lastSeen < 300_000), "clipboardEnabled" to d.clipboardEnabled,
    "e2eSupported" to (d.e2ePublicKey != null), "clipboardE2eSupported" to (d.e2ePublicKey != null),
    "clipboardE2eReady" to (d.e2ePublicKey != null), "e2ePublicKey" to d.e2ePublicKey,
  )

  private fun ownDevice(call: Call, deviceId: String): Device? = devices[deviceId]?.takeIf { it.userId == call.user.id && !it.revoked }

  private fun linkJson(l: Link) = mapOf(
    "id" to l.upload.activityId, "token" to l.token, "fileName" to "upload", "sizeBytes" to l.upload.size,
    "contentHash" to l.upload.contentHash, "maxDownloads" to l.upload.maxDownloads, "downloadCount" to l.downloads,
    "createdAtUtc" to l.createdAt.toString(), "expiresAtUtc" to l.expiresAt.toString(), "recipientEmail" to null,
    "revokedAtUtc" to l.revokedAt?.toString(), "encryptionVersion" to 1,
  )

  private fun uploadJson(u: FileUpload) = mapOf(
    "sessionId" to u.id, "operationId" to u.operationId, "relativePath" to u.name, "originalFileName" to u.name, "contentHash" to u.contentHash,
    "sizeBytes" to u.size, "chunkSizeBytes" to CHUNK, "totalChunks" to u.total, "uploadedChunks" to u.chunks.size,
    "state" to if (u.record != null) "completed" else "uploading",
  )

  /** The receiving device's acknowledgement: its "downloaded" event for the file. */
  private fun acks(record: Map<String, Any?>) = fileEvents.filter { it["fileId"] == record["id"] && it["type"] == "downloaded" }
    .map { e -> mapOf("deviceId" to e["deviceId"], "deviceName" to devices[e["deviceId"]]?.name, "ackedAtUtc" to e["atUtc"]) }.distinctBy { it["deviceId"] }

  private fun findInvite(link: String?, code: String?): Invite? =
    link?.let { Regex("[?&]invite=([^&]+)").find(it)?.groupValues?.get(1) }?.let(invites::get)
      ?: code?.trim()?.let { c -> invites.values.firstOrNull { it.shortCode == c || it.id == c } }

  private fun inviteStatus(invite: Invite) = if (invite.expiresAt.isBefore(Instant.now())) "expired" else invite.status

  init {
    // Sign-in and account
    route("POST", "auth/email/start", auth = false) { c ->
      val email = c.str("email")!!.trim().lowercase()
      val code = (100000 + random.nextInt(900000)).toString()
      emailCodes[email] = code
      note("e-mail code for $email: $code")
      // The same mail carries a sign-in link that works without typing the code.
      val authId = id()
      authLinks[authId] = email to secret()
      note("sign-in link for $email: pritabex://auth?authId=$authId&s=${authLinks.getValue(authId).second}&server=$url")
      Reply(202)
    }
    route("POST", "auth/email/verify", auth = false) { c ->
      val link = c.str("authId")?.let(authLinks::get)?.takeIf { it.second == c.str("secret") }
      val email = link?.first ?: c.str("email")?.trim()?.lowercase()
      if (email == null || (link == null && (emailCodes[email] == null || emailCodes[email] != c.str("code")?.trim()))) {
        return@route Reply(400, error(if (c.str("authId") != null) "link_expired" else "invalid_code"))
      }
      emailCodes.remove(email)
      authLinks.values.removeIf { it.first == email }
      val user = users.values.firstOrNull { it.email == email } ?: User(UUID.randomUUID().toString(), email).also { users[it.id] = it }
      ownFolder(user)
      val info = c.json.getAsJsonObject("device")
      val deviceId = info.get("deviceId").asString
      val device = devices[deviceId]?.takeIf { it.userId == user.id && !it.revoked }
        ?: Device(deviceId, user.id, info.get("deviceName").asString, "android").also { devices[it.id] = it }
      info.get("encryptionPublicKey")?.takeUnless { it.isJsonNull }?.let { device.e2ePublicKey = it.asString }
      val (access, refresh) = issueTokens(device)
      ok(mapOf(
        "userId" to user.id, "accessToken" to access, "accessTokenExpiresAtUtc" to Instant.now().plusMillis(accessTtlMs).toString(),
        "refreshToken" to refresh, "refreshTokenExpiresAtUtc" to null,
        "device" to tokenInfo(device, access, refresh),
      ))
    }
    route("POST", "auth/refresh", auth = false) { c ->
      val device = refreshTokens[c.str("refreshToken")]?.let(devices::get)
      if (device == null || device.revoked || device.id != c.str("deviceId")) return@route Reply(401, error("invalid_token"))
      val (access, refresh) = issueTokens(device)
      ok(mapOf("accessToken" to access, "refreshToken" to refresh, "deviceId" to device.id, "ownerUserId" to device.userId))
    }
    route("GET", "me/quota") { c -> ok(mapOf("userId" to c.user.id, "participantId" to c.user.id, "plan" to "free")) }
    route("POST", "me/delete/otp") { c ->
      if (!c.str("email").equals(c.user.email, ignoreCase = true)) return@route Reply(400, error("email_mismatch"))
      c.user.deleteCode = (100000 + random.nextInt(900000)).toString()
      note("account deletion code for ${c.user.email}: ${c.user.deleteCode}")
      Reply(202)
    }
    route("POST", "me/delete/confirm") { c ->
      val user = c.user
      if (user.deleteCode == null || user.deleteCode != c.str("code")?.trim()) return@route Reply(400, error("invalid_code"))
      devices.values.filter { it.userId == user.id }.forEach(::dropDevice)
      users.remove(user.id)
      users.values.forEach { it.contacts.remove(user.id) }
      keySets.remove(user.id)
      note("account ${user.email} deleted")
      Reply(204)
    }
    route("POST", "push/token") { c ->
      if (refreshTokens[c.header("X-Refresh-Token")] != c.device!!.id) return@route Reply(401, error("invalid_refresh_token"))
      c.device.pushToken = c.str("token")?.takeIf { it.isNotBlank() } // a blank token unregisters
      Reply(204)
    }
    route("POST", "billing/checkout") { Reply(503, error("billing_unavailable", mapOf("plan" to "free"))) }
    route("POST", "billing/portal") { Reply(503, error("billing_unavailable", mapOf("plan" to "free"))) }

    // Folders and invites
    route("GET", "folders") { c ->
      ok(folders.values.filter { it["userId"] == c.user.id || folderMembers[it["folderId"]]?.get(c.user.id) == "accepted" })
    }
    route("POST", "folders") { c ->
      val folder = mutableMapOf<String, Any?>("folderId" to id(), "userId" to c.user.id, "displayName" to c.str("displayName"), "defaultScope" to "account")
      folders[folder["folderId"] as String] = folder
      ok(folder)
    }
    route("POST", "folders/{folderId}/members/{userId}/accept") { c -> memberStatus(c, "accepted") }
    route("DELETE", "folders/{folderId}/members/{userId}") { c -> memberStatus(c, null) }
    route("POST", "invites/preview") { c ->
      val invite = invites[c.str("inviteId")] ?: return@route Reply(404, error("invite_not_found"))
      ok(mapOf("inviteId" to invite.id, "status" to inviteStatus(invite), "folderDisplayName" to invite.folderId?.let { folders[it]?.get("displayName") },
        "createdByDeviceName" to invite.deviceName, "expiresAtUtc" to invite.expiresAt.toString(), "scope" to invite.scope))
    }
    route("POST", "invites/account") { c ->
      val invite = Invite(id(), "account", c.user.id, c.str("createdByDeviceName") ?: c.device!!.name, c.str("folderId") ?: ownFolder(c.user)["folderId"] as String)
      invite.folderKey = c.str("e2eFolderKeyCiphertext") to c.str("e2eFolderKeyNonce")
      invites[invite.id] = invite
      ok(mapOf("inviteId" to invite.id, "expiresAtUtc" to invite.expiresAt.toString(), "joinUrl" to "$url/join?invite=${invite.id}&secret=${invite.secret}"))
    }
    route("POST", "invites/create") { c ->
      val invite = Invite(id(), "contact", c.user.id, c.device!!.name, null)
      invites[invite.id] = invite
      ok(mapOf("inviteId" to invite.id, "expiresAtUtc" to invite.expiresAt.toString(), "joinUrl" to "$url/join?invite=${invite.id}",
        "shortCode" to invite.shortCode, "scope" to invite.scope))
    }
    route("POST", "invites/resolve") { c -> resolve(c) }
    route("POST", "invites/resolve-code") { c -> resolve(c) }
    route("POST", "invites/consume") { c ->
      val invite = findInvite(c.str("link"), c.str("invite"))?.takeIf { it.scope == "contact" }
        ?: return@route Reply(404, error("invite_not_found"))
      val status = inviteStatus(invite)
      if (invite.userId == c.user.id) return@route Reply(409, error("cannot_invite_yourself"))
      if (status != "pending") return@route Reply(409, error(if (status == "consumed") "already_used" else "invite_$status"))
      invite.status = "consumed"
      c.user.contacts.putIfAbsent(invite.userId, null)
      users[invite.userId]?.contacts?.putIfAbsent(c.user.id, null)
      ok(mapOf("status" to "accepted", "inviteId" to invite.id, "replay" to false))
    }
    route("POST", "invites/join", auth = false) { c ->
      // A link names the invite and its secret; a typed code (inviteToken) is the invite's short code.
      val byCode = c.str("inviteId") == null
      val invite = (if (byCode) c.str("inviteToken")?.trim()?.let { code -> invites.values.firstOrNull { it.shortCode == code } } else invites[c.str("inviteId")])
        ?.takeIf { it.scope == "account" } ?: return@route Reply(404, error("invite_not_found"))
      if (!byCode && invite.secret != c.str("inviteSecret")) return@route Reply(403, error("invite_secret_mismatch"))
      when (val status = inviteStatus(invite)) {
        "pending" -> Unit
        "expired" -> return@route Reply(410, error(status))
        else -> return@route Reply(409, error(status))
      }
      val folderId = invite.folderId
      val signedIn = c.str("authJoinToken")?.let { accessTokens[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { devices[it.deviceId] }
      if (signedIn != null && !signedIn.revoked) {
        // A signed-in device joins the invite's folder; another account's folder waits for the owner.
        val membership = if (signedIn.userId == invite.userId) "accepted" else "pending"
        if (membership == "pending") folderMembers.getOrPut(folderId!!) { mutableMapOf() }[signedIn.userId] = membership
        val (access, refresh) = issueTokens(signedIn)
        return@route ok(mapOf("status" to "joined", "folderId" to folderId, "membershipStatus" to membership,
          "device" to tokenInfo(signedIn, access, refresh),
          "e2eFolderKeyCiphertext" to invite.folderKey.first, "e2eFolderKeyNonce" to invite.folderKey.second))
      }
      // The app sends its device id in joinRequestId; the request itself gets a UUID, as approvals
      // and key grants bind to it.
      val request = JoinRequest(UUID.randomUUID().toString(), invite, c.str("joinRequestId")!!, c.str("deviceName") ?: "Device",
        c.str("platform") ?: "android", c.str("encryptionPublicKey") ?: c.str("publicKey"))
      joinRequests[request.id] = request
      ok(mapOf("status" to "pending_approval", "joinRequestId" to request.id, "pollToken" to secret(), "folderId" to folderId))
    }
    route("GET", "devices/join-requests/{joinRequestId}/poll", auth = false) { c ->
      val request = joinRequests[c.groups[0]] ?: return@route Reply(404, error("join_request_not_found"))
      if (request.status == "completed") return@route Reply(410, error("join_request_completed"))
      if (request.status != "approved") return@route ok(mapOf("status" to request.status))
      val device = devices.getValue(request.deviceId)
      val (access, refresh) = issueTokens(device)
      request.status = "completed"
      ok(mapOf("status" to "approved", "folderId" to request.invite.folderId, "accountEmail" to users[device.userId]?.email,
        "device" to tokenInfo(device, access, refresh),
        "e2eFolderKeyCiphertext" to request.invite.folderKey.first, "e2eFolderKeyNonce" to request.invite.folderKey.second))
    }

    // Devices
    // A device waiting on its join request is listed with its key, so the owner can seal a key grant to it.
    route("GET", "devices") { c ->
      val waiting = joinRequests.values.filter { it.invite.userId == c.user.id && it.status == "pending" && it.deviceId !in devices }
        .map { Device(it.deviceId, c.user.id, it.deviceName, it.platform).apply { e2ePublicKey = it.publicKey } }
      ok(mapOf("devices" to (devices.values.filter { it.userId == c.user.id } + waiting).map(::deviceJson)))
    }
    route("POST", "devices/link") { Reply(409, error("use_account_invite")) }
    route("PUT", "devices/{deviceId}/name") { c ->
      val device = ownDevice(c, c.groups[0]) ?: return@route Reply(404, error("device_not_found"))
      device.name = c.str("deviceName")!!.trim()
      Reply(204)
    }
    route("PUT", "devices/{deviceId}/clipboard") { c ->
      val device = ownDevice(c, c.groups[0]) ?: return@route Reply(404, error("device_not_found"))
      device.clipboardEnabled = c.json.get("enabled").asBoolean
      Reply(204)
    }
    route("POST", "devices/{deviceId}/revoke") { c ->
      val device = ownDevice(c, c.groups[0]) ?: return@route Reply(404, error("device_not_found"))
      dropDevice(device)
      note("device ${device.id} revoked: ${c.str("reason")}")
      Reply(204)
    }
    route("PUT", "devices/me/e2e-key") { c ->
      c.device!!.e2ePublicKey = c.str("publicKey")
      ok(mapOf("deviceId" to c.device.id, "custodyProofRequired" to false))
    }
    route("GET", "devices/join-requests") { c ->
      ok(joinRequests.values.filter { it.invite.userId == c.user.id && it.status == "pending" }.map {
        mapOf("joinRequestId" to it.id, "joiningDeviceId" to it.deviceId, "joiningDeviceName" to it.deviceName,
          "joiningPlatform" to it.platform, "createdAtUtc" to it.createdAt.toString(), "joiningE2ePublicKey" to it.publicKey)
      })
    }
    route("POST", "devices/join-requests/{joinRequestId}/approve") { c -> resolveJoin(c, approve = true) }
    route("POST", "devices/join-requests/{joinRequestId}/deny") { c -> resolveJoin(c, approve = false) }

    // Clipboard between own devices
    route("GET", "clipboard/e2e-policy") { c ->
      val ready = devices.values.filter { it.userId == c.user.id && !it.revoked }.all { it.e2ePublicKey != null }
      ok(mapOf("clipboardE2eEnabled" to ready, "allDevicesSupport" to ready, "keyVersion" to if (ready) 1 else 0))
    }
    // The account clipboard key (version 1) is kept here per account and handed to each device
    // wrapped to its published E2E key: ECDH with a fresh ephemeral key, HKDF-SHA256 (salt the
    // user id, info "pritabex-account-e2e-v1" and the version), AES-GCM over the account id,
    // version, ephemeral key and device id.
    route("GET", "clipboard/account-keys/{keyVersion}/envelope") { c ->
      val version = c.groups[0].toInt()
      val devicePublic = c.device!!.e2ePublicKey?.trim()
      if (version != 1 || devicePublic == null) return@route Reply(204)
      val accountKey = accountKeys.getOrPut(c.user.id) { ByteArray(32).also(random::nextBytes) }
      val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
      val shared = KeyAgreement.getInstance("ECDH").run {
        init(ephemeral.private)
        doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(devicePublic))), true)
        generateSecret()
      }
      val versionBytes = ByteBuffer.allocate(4).putInt(version).array()
      val wrapping = hkdf(shared, c.user.id.toByteArray(), "pritabex-account-e2e-v1".toByteArray() + versionBytes)
      val ephemeralB64 = Base64.getEncoder().encodeToString(ephemeral.public.encoded)
      val nonce = ByteArray(12).also(random::nextBytes)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(wrapping, "AES"), GCMParameterSpec(128, nonce))
        updateAAD(c.user.id.toByteArray() + 0x1F + versionBytes + 0x1F + ephemeralB64.toByteArray() + 0x1F + c.device.id.toByteArray())
      }
      val ciphertext = Base64.getEncoder().encodeToString(cipher.doFinal(accountKey))
      val nonceB64 = Base64.getEncoder().encodeToString(nonce)
      ok(mapOf("keyVersion" to version, "recipientPublicKeyRevision" to 1, "recipientPublicKeyFingerprint" to hex(sha256(devicePublic.toByteArray())),
        "ephemeralPublicKey" to ephemeralB64, "ciphertext" to ciphertext, "nonce" to nonceB64,
        "envelopeFingerprint" to hex(sha256(listOf(ephemeralB64, ciphertext, nonceB64).joinToString("\u001f").toByteArray()))))
    }
    route("POST", "clipboard/account-keys/envelope/ack") { c ->
      val devicePublic = c.device!!.e2ePublicKey?.trim() ?: return@route Reply(409, error("envelope_stale"))
      if (c.str("publicKeyFingerprint") != hex(sha256(devicePublic.toByteArray())) || c.user.id !in accountKeys) {
        return@route Reply(409, error("envelope_stale"))
      }
      ok(mapOf("acknowledged" to true))
    }
    route("POST", "clipboard/publish") { c ->
      val payload = c.str("payloadBase64")
      if ((payload?.length ?: 0) > 4 * 1024 * 1024) return@route Reply(413, error("payload_too_large"))
      val clientEventId = c.str("clientEventId")
      val existing = events.firstOrNull { clientEventId != null && it["clientEventId"] == clientEventId && it["userId"] == c.user.id }
      val event = existing ?: mutableMapOf<String, Any?>(
        "id" to nextEventId++, "userId" to c.user.id, "originPlatform" to (c.str("originPlatform") ?: c.device!!.platform),
        "originDeviceId" to c.device!!.id, "contentType" to (c.str("contentType") ?: "text/plain"), "text" to c.str("text"),
        "payloadBase64" to payload, "createdAtUtc" to Instant.now().toString(), "encrypted" to (c.json.get("encrypted")?.takeUnless { it.isJsonNull }?.asBoolean ?: false),
        "clientEventId" to clientEventId, "keyVersion" to (c.json.get("keyVersion")?.takeUnless { it.isJsonNull }?.asInt ?: 0),
        "recipientDeviceIds" to (c.json.getAsJsonArray("recipientDeviceIds")?.map { it.asString } ?: emptyList<String>()),
        "saveToHistory" to (c.json.get("saveToHistory")?.asBoolean ?: true),
      ).also { events += it }
      ok(mapOf("status" to if (existing != null) "duplicate" else "stored", "eventId" to event["id"], "savedAtUtc" to event["createdAtUtc"], "contentType" to event["contentType"]))
    }
    route("GET", "clipboard/latest") { c ->
      val since = c.query["since"]?.toLongOrNull() ?: 0L
      val event = visibleEvents(c).lastOrNull { (it["id"] as Long) > since && it["originDeviceId"] != c.device!!.id }
        ?: return@route Reply(204)
      ok(event - "userId" - "recipientDeviceIds" - "saveToHistory")
    }
    route("GET", "clipboard/recent") { c ->
      val limit = (c.query["limit"]?.toIntOrNull() ?: 10).coerceIn(1, 10)
      val recent = visibleEvents(c).filter { it["saveToHistory"] != false }.takeLast(limit).reversed().map {
        val text = it["text"] as String?
        it - "userId" + mapOf("preview" to text?.take(200), "textLength" to (text?.length ?: 0),
          "payloadSize" to ((it["payloadBase64"] as String?)?.length ?: 0))
      }
      val ids = recent.map { it["id"] }.toSet()
      ok(mapOf("limit" to limit, "events" to recent,
        "applies" to if (c.query["includeApplies"] == "true") applies.filter { it["eventId"] in ids } else emptyList()))
    }
    route("POST", "clipboard/applied") { c ->
      val event = events.firstOrNull { it["id"] == c.json.get("eventId").asLong && it["userId"] == c.user.id }
        ?: return@route Reply(404, error("event_not_found"))
      applies += mapOf("eventId" to event["id"], "receiverPlatform" to c.device!!.platform, "receiverDeviceId" to c.device.id,
        "contentType" to event["contentType"], "appliedAtUtc" to Instant.now().toString(),
        "appliedFormat" to c.str("kind"))
      Reply(204)
    }
    route("POST", "clipboard/skipped") { c ->
      events.firstOrNull { it["id"] == c.json.get("eventId").asLong && it["userId"] == c.user.id } ?: return@route Reply(404, error("event_not_found"))
      note("event ${c.json.get("eventId")} skipped by ${c.device!!.id}: ${c.str("reason")}")
      Reply(204)
    }
    route("GET", "clipboard/events/{eventId}/deliveries") { c ->
      val event = events.firstOrNull { it["id"] == c.groups[0].toLong() && it["userId"] == c.user.id } ?: return@route Reply(404, error("event_not_found"))
      ok(applies.filter { it["eventId"] == event["id"] }.map {
        mapOf("deviceId" to it["receiverDeviceId"], "state" to "Delivered", "appliedAtUtc" to it["appliedAtUtc"], "appliedFormat" to it["appliedFormat"])
      })
    }
    route("DELETE", "clipboard/events/{eventId}") { c ->
      if (events.removeIf { it["id"] == c.groups[0].toLong() && it["userId"] == c.user.id }) Reply(204) else Reply(404, error("event_not_found"))
    }

    // Clipboard with contacts
    route("GET", "contact-clipboard/keyset") { c -> keySets[c.user.id]?.let(::ok) ?: Reply(404, error("not_found")) }
    route("PUT", "contact-clipboard/keyset") { c ->
      val (revision, epoch) = directory[c.user.id] ?: (0L to 0L)
      if (c.json.get("expectedDirectoryRevision").asLong != revision) return@route Reply(409, error("directory_revision_mismatch"))
      val fields = listOf("relayDomain", "participantId", "keySetId", "receivePublicKey", "signingPublicKey", "selfSignature")
      val set = fields.associateWith { c.str(it) }.toMutableMap<String, Any?>()
      set["keySetHash"] = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(fields.joinToString("\n") { c.str(it)!! }.toByteArray()))
      set["directoryRevision"] = revision + 1
      set["grantEpoch"] = maxOf(epoch, c.json.get("expectedGrantEpoch").asLong)
      set["state"] = "current"
      directory[c.user.id] = (revision + 1) to (set["grantEpoch"] as Long)
      keySets[c.user.id] = set
      ok(set)
    }
    route("POST", "contact-clipboard/keyset/reset") { c ->
      val (revision, epoch) = directory[c.user.id] ?: (0L to 0L)
      if (c.json.get("expectedDirectoryRevision").asLong != revision || c.json.get("expectedGrantEpoch").asLong != epoch) {
        return@route Reply(409, error("directory_revision_mismatch"))
      }
      val set = keySets.remove(c.user.id) ?: return@route Reply(404, error("not_found"))
      directory[c.user.id] = (revision + 1) to (epoch + 1)
      ok(set + mapOf("directoryRevision" to revision + 1, "grantEpoch" to epoch + 1, "state" to "reset"))
    }
    route("GET", "contact-clipboard/keysets/{participantId}") { c ->
      val other = c.groups[0]
      if (other != c.user.id && other !in c.user.contacts) return@route Reply(404, error("not_found"))
      keySets[other]?.let(::ok) ?: Reply(404, error("not_found"))
    }
    route("GET", "contact-clipboard/offers") { c ->
      val incoming = c.query["incoming"] == "true"
      // A declined offer leaves the recipient's inbox; the sender still lists it as declined.
      val mine = offers.values.filter { it.get(if (incoming) "recipientParticipantId" else "senderParticipantId").asString == c.user.id }
        .filter { !incoming || it.get("state").asString != "declined" }
      val from = c.query["cursor"]?.toIntOrNull() ?: 0
      val size = (c.query["pageSize"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
      ok(mapOf("items" to mine.drop(from).take(size), "nextCursor" to (from + size).takeIf { it < mine.size }?.toString()))
    }
    route("POST", "contact-clipboard/offers") { c ->
      val parts = multipart(c)
      val offer = JsonParser.parseString(String(parts.getValue("offer"))).asJsonObject
      val recipient = offer.get("recipientParticipantId").asString
      if (recipient !in c.user.contacts || c.user.id in (users[recipient]?.blocked ?: emptySet())) return@route Reply(403, error("not_a_contact"))
      // The offer id is bound into the sealed header, so the sender's id is kept.
      val offerId = offer.get("offerId")?.asString?.takeIf { it !in offers } ?: return@route Reply(409, error("offer_exists"))
      offer.addProperty("senderParticipantId", c.user.id)
      offer.addProperty("revision", 1L)
      offer.addProperty("state", "pending")
      offerPayloads[offerId] = parts.entries.first { it.key != "offer" }.value
      offers[offerId] = offer
      ok(offer)
    }
    route("POST", "contact-clipboard/offers/{offerId}/claim") { c ->
      val offer = offers[c.groups[0]]?.takeIf { it.get("recipientParticipantId").asString == c.user.id }
        ?: return@route Reply(404, error("offer_not_found"))
      if (offer.get("revision").asLong != c.json.get("revision").asLong || offer.get("envelopeDigest")?.asString != c.str("envelopeDigest")) {
        return@route Reply(409, error("offer_changed"))
      }
      val token = secret()
      val deadline = System.currentTimeMillis() + 120_000
      claims[c.groups[0]] = c.str("applyAttemptId")!! to token
      offer.addProperty("state", "claimed")
      offer.addProperty("revision", offer.get("revision").asLong + 1)
      offer.add("claim", gson.toJsonTree(mapOf("applyAttemptId" to c.str("applyAttemptId"), "claimDeadlineUnixMs" to deadline)))
      ok(mapOf("offer" to offer, "claimToken" to token, "applyAttemptId" to c.str("applyAttemptId"), "claimDeadlineUnixMs" to deadline))
    }
    route("GET", "contact-clipboard/offers/{offerId}/content") { c ->
      if (claims[c.groups[0]] != c.query["applyAttemptId"] to c.header("X-PritaBex-Claim-Token")) return@route Reply(403, error("claim_invalid"))
      ok(offerPayloads.getValue(c.groups[0]))
    }
    route("POST", "contact-clipboard/offers/{offerId}/decline") { c ->
      val offer = offers[c.groups[0]]?.takeIf { it.get("recipientParticipantId").asString == c.user.id }
        ?: return@route Reply(404, error("offer_not_found"))
      if (offer.get("revision").asLong != c.json.get("expectedRevision").asLong || offer.get("state").asString != "pending") {
        return@route Reply(409, error("state_conflict"))
      }
      offer.addProperty("state", "declined")
      offer.addProperty("revision", offer.get("revision").asLong + 1)
      ok(offer)
    }
    route("POST", "contact-clipboard/offers/{offerId}/copied") { c ->
      val offer = offers[c.groups[0]] ?: return@route Reply(404, error("offer_not_found"))
      if (claims[c.groups[0]] != c.str("applyAttemptId") to c.str("claimToken")) return@route Reply(409, error("claim_invalid"))
      offer.addProperty("state", "accepted")
      offer.addProperty("revision", offer.get("revision").asLong + 1)
      offer.add("receipt", gson.toJsonTree(mapOf("applyAttemptId" to c.str("applyAttemptId"), "appliedAtUnixMs" to c.json.get("appliedAtUnixMs").asLong,
        "signature" to c.str("receiptSignature")) + (c.json.get("appliedFormat")?.takeUnless { it.isJsonNull }?.let { mapOf("appliedFormat" to it.asInt) } ?: emptyMap())))
      ok(offer)
    }
    route("PUT", "contact-clipboard/device-grants/{joinRequestId}") { c ->
      val request = joinRequests[c.groups[0]]?.takeIf { it.invite.userId == c.user.id }
        ?: return@route Reply(404, error("join_request_not_found"))
      if (devices[request.deviceId]?.revoked == true || request.status == "denied") return@route Reply(404, mapOf("reasonCode" to "requester_revoked"))
      val (revision, epoch) = directory[c.user.id] ?: (0L to 0L)
      if (c.json.get("expectedDirectoryRevision").asLong != revision) return@route Reply(409, error("directory_revision_mismatch"))
      val grant = c.json.getAsJsonObject("grant")
      val status = if (request.grant == grant) "unchanged" else "created"
      request.grant = grant
      // The grant is the owner's approval of the join request.
      if (request.status == "pending") approveJoin(request, c.user.id)
      directory[c.user.id] = revision to maxOf(epoch, grant.get("grantEpoch").asLong)
      ok(mapOf("status" to status, "joinRequestId" to request.id, "targetDeviceId" to request.deviceId,
        "grantEpoch" to grant.get("grantEpoch").asLong, "keySetHash" to grant.get("keySetHash").asString))
    }
    // Only the joining device fetches its grant, which the relay serves with the envelope's digest.
    route("GET", "contact-clipboard/device-grants/{joinRequestId}") { c ->
      val request = joinRequests[c.groups[0]]?.takeIf { it.deviceId == c.device!!.id }
      request?.grant?.let { ok(it.deepCopy().apply { addProperty("envelopeDigest", grantEnvelopeDigest(it)) }) } ?: Reply(404, error("grant_not_found"))
    }
    route("POST", "contact-clipboard/device-grants/{joinRequestId}/complete") { c ->
      val request = joinRequests[c.groups[0]]?.takeIf { it.deviceId == c.device!!.id } ?: return@route Reply(404, error("grant_not_found"))
      val grant = request.grant ?: return@route Reply(404, error("grant_not_found"))
      request.grant = null
      ok(mapOf("status" to "completed", "joinRequestId" to request.id, "targetDeviceId" to request.deviceId,
        "grantEpoch" to grant.get("grantEpoch").asLong, "keySetHash" to grant.get("keySetHash").asString))
    }

    // Files: contact transfers, remote browsing, file events
    route("GET", "transfers/contact-offers") { c -> ok(transfers.values.filter { it["receiverUserId"] == c.user.id && it["status"] == "pending" }) }
    route("GET", "transfers/{transferId}/manual-e2e/envelope") { c ->
      val transfer = transfers[c.groups[0]]?.takeIf { it["receiverUserId"] == c.user.id || it["senderUserId"] == c.user.id }
        ?: files[c.groups[0]]?.takeIf { devices[it["senderDeviceId"]]?.userId == c.user.id }
      transfer?.get("e2e")?.let(::ok) ?: Reply(404, error("envelope_not_found"))
    }
    route("GET", "transfers/manual-e2e/roots/{participantId}") { c ->
      root(c, c.groups[0])?.let(::ok) ?: Reply(404, error("not_found"))
    }
    route("GET", "transfers/manual-e2e/preflight") { c -> preflight(c) }
    route("GET", "transfers/manual-e2e/lifetime/preflight") { c -> preflight(c) }
    route("GET", "transfers/manual-e2e/lifetime/state") { c ->
      val root = root(c, c.user.id) ?: return@route Reply(404, error("not_found"))
      val key = c.device!!.e2ePublicKey ?: return@route Reply(409, error("device_approval_required"))
      ok(mapOf("protocolVersion" to 1, "relay" to keySets.getValue(c.user.id)["relayDomain"], "root" to root, "deviceId" to c.device.id,
        // The device key as its raw P-256 point (the last 65 bytes of its SPKI); no lifetime profile: that key is left out.
        "devicePublicKey" to Base64.getEncoder().encodeToString(Base64.getDecoder().decode(key).takeLast(65).toByteArray()),
        "deviceKeyRevision" to 1L, "ownerUserId" to c.user.id))
    }
    route("POST", "transfers/manual-e2e/register") { c ->
      registrations[c.device!!.id] = String(c.body)
      ok(mapOf("protocolVersion" to 1)) // no lifetime profile selected
    }
    // A contact batch arrives one sealed file at a time; each file becomes a pending contact transfer.
    route("POST", "transfers/manual-batches/{batchId}/items") { c ->
      val recipient = c.query["recipient"] ?: return@route Reply(400, error("recipient_required"))
      if (recipient !in c.user.contacts || c.user.id in (users[recipient]?.blocked ?: emptySet())) return@route Reply(403, error("not_a_contact"))
      val parts = multipart(c)
      val transferId = id()
      transferPayloads[transferId] = parts.entries.first { it.key != "envelope" }.value
      val envelope = JsonParser.parseString(String(parts.getValue("envelope")))
      transfers[transferId] = mutableMapOf("id" to transferId, "e2e" to envelope,
        "e2eDigest" to envelopeDigest(envelope.asJsonObject.getAsJsonObject("admission")), "originalFileName" to (c.query["fileName"] ?: transferId), "sizeBytes" to transferPayloads.getValue(transferId).size.toLong(),
        "contentHash" to hex(sha256(transferPayloads.getValue(transferId))), "batchId" to c.groups[0], "batchIndex" to c.query["index"]?.toIntOrNull(), "status" to "pending",
        "receiverDeviceId" to "", "note" to null, "counterpartUserId" to c.user.id, "senderUserId" to c.user.id, "receiverUserId" to recipient)
      ok(mapOf("transferId" to transferId, "batchId" to c.groups[0], "status" to "pending"))
    }
    route("GET", "transfers/{transferId}/content") { c ->
      transfers[c.groups[0]]?.takeIf { it["receiverUserId"] == c.user.id }?.let { Reply(200, transferPayloads[c.groups[0]]) }
        ?: Reply(404, error("transfer_not_found"))
    }
    route("POST", "transfers/{transferId}/accept") { c ->
      val transfer = transfers[c.groups[0]]?.takeIf { it["receiverUserId"] == c.user.id } ?: return@route Reply(404, error("transfer_not_found"))
      if (transfer["status"] != "pending") return@route Reply(409, error("transfer_not_pending"))
      transfer["status"] = "accepted"
      transfer["receipt"] = String(c.body)
      ok(mapOf("status" to "accepted", "transferId" to c.groups[0]))
    }
    route("GET", "remote/devices") { c ->
      val folder = folders[c.query["folderId"]]
      if (folder == null || (folder["userId"] != c.user.id && folderMembers[folder["folderId"]]?.get(c.user.id) != "accepted")) {
        return@route Reply(403, error("folder_access_denied"))
      }
      ok(mapOf("devices" to devices.values.filter { it.userId == folder["userId"] }.map {
        mapOf("deviceId" to it.id, "deviceName" to it.name, "platform" to it.platform, "lastSeenAtUtc" to Instant.ofEpochMilli(it.lastSeen).toString(),
          "isRevoked" to it.revoked, "isOnline" to (System.currentTimeMillis() - it.lastSeen < 300_000),
          "isBrowseOnline" to (System.currentTimeMillis() - (browseListeners[it.id] ?: 0L) < 60_000))
      }))
    }
    route("POST", "remote/devices/{deviceId}/browse") { c ->
      ownDevice(c, c.groups[0]) ?: return@route Reply(404, error("device_not_found"))
      val request = mutableMapOf<String, Any?>("requestId" to id(), "userId" to c.user.id, "deviceId" to c.groups[0], "status" to "pending",
        "ok" to false, "error" to null, "entries" to null, "fileName" to null, "fileSizeBytes" to null, "expiresAtUtc" to Instant.now().plusSeconds(120).toString(),
        "folderId" to c.str("folderId"), "relativePath" to c.str("relativePath"), "operation" to c.str("operation"))
      browseRequests[request["requestId"] as String] = request
      ok(mapOf("requestId" to request["requestId"], "expiresAtUtc" to request["expiresAtUtc"]))
    }
    route("GET", "remote/browse/{requestId}") { c ->
      val request = browseRequests[c.groups[0]]?.takeIf { it["userId"] == c.user.id && Instant.parse(it["expiresAtUtc"] as String).isAfter(Instant.now()) }
        ?: return@route Reply(404, error("browse_request_expired"))
      ok(request - "userId" - "deviceId" - "expiresAtUtc")
    }
    // The desktop's side: its browse listener takes the requests addressed to it and answers them.
    route("GET", "remote/host/requests") { c ->
      browseListeners[c.device!!.id] = System.currentTimeMillis()
      ok(browseRequests.values.filter { it["deviceId"] == c.device.id && it["status"] == "pending" }
        .map { mapOf("requestId" to it["requestId"], "folderId" to it["folderId"], "relativePath" to it["relativePath"], "operation" to it["operation"]) })
    }
    route("POST", "remote/browse/{requestId}/answer") { c ->
      val request = browseRequests[c.groups[0]]?.takeIf { it["deviceId"] == c.device!!.id && it["status"] == "pending" }
        ?: return@route Reply(404, error("browse_request_not_found"))
      request["ok"] = c.json.get("ok")?.asBoolean ?: false
      request["error"] = c.str("error")
      request["entries"] = c.json.get("entries")?.takeIf { it.isJsonArray }?.let { gson.fromJson(it, List::class.java) }
      // A fetch is answered with the file itself (base64), its name and the desktop's SHA-256 of it.
      c.str("contentBase64")?.let { Base64.getDecoder().decode(it) }?.let { blob ->
        browseBlobs[c.groups[0]] = blob
        request["fileName"] = c.str("fileName")
        request["fileSizeBytes"] = blob.size.toLong()
        request["fileSha256"] = c.str("fileSha256")
      }
      request["status"] = "done"
      Reply(204)
    }
    route("GET", "remote/browse/{requestId}/blob") { c ->
      browseBlobs[c.groups[0]]?.takeIf { browseRequests[c.groups[0]]?.get("userId") == c.user.id }?.let { Reply(200, it) }
        ?: Reply(404, error("blob_not_ready"))
    }
    route("GET", "remote/files/{browseFileId}") { Reply(404, error("file_not_found")) }
    // Own-device files: chunked upload to one device, its inbox, the download and the delivery status
    route("POST", "files/uploads") { c ->
      val target = ownDevice(c, c.query.getValue("targetDeviceId")) ?: return@route Reply(404, error("device_not_found"))
      val size = c.query.getValue("sizeBytes").toLong()
      if (size < 0 || size > MAX_UPLOAD) return@route Reply(413, error("upload_too_large"))
      val operationId = c.query.getValue("operationId")
      // The same operation from the same device resumes its upload.
      val upload = fileUploads.values.firstOrNull { it.operationId == operationId && it.sender.id == c.device!!.id }
        ?: FileUpload(id(), operationId, c.device!!, target.id, c.query.getValue("originalFileName"), c.query.getValue("contentHash"), size,
          c.body.takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(String(it)).asJsonObject })
          .also { fileUploads[it.id] = it }
      ok(uploadJson(upload))
    }
    route("PUT", "files/uploads/{sessionId}/chunks/{index}") { c ->
      val upload = fileUploads[c.groups[0]]?.takeIf { it.sender.id == c.device!!.id } ?: return@route Reply(404, error("upload_not_found"))
      val index = c.groups[1].toInt()
      if (index !in 0 until upload.total) return@route Reply(400, error("chunk_out_of_range"))
      upload.chunks[index] = c.body
      ok(mapOf("status" to "uploading", "sessionId" to upload.id, "chunkIndex" to index, "uploadedChunks" to upload.chunks.size, "totalChunks" to upload.total))
    }
    route("POST", "files/uploads/{sessionId}/complete") { c ->
      val upload = fileUploads[c.groups[0]]?.takeIf { it.sender.id == c.device!!.id } ?: return@route Reply(404, error("upload_not_found"))
      val missing = (0 until upload.total).filter { it !in upload.chunks }
      if (missing.isNotEmpty()) return@route Reply(409, mapOf("error" to "chunks_missing", "missingChunks" to missing))
      val content = upload.chunks.values.fold(ByteArray(0)) { a, b -> a + b }
      if (content.size.toLong() != upload.size) return@route Reply(400, error("size_mismatch"))
      if (!hex(sha256(content)).equals(upload.contentHash, ignoreCase = true)) return@route Reply(400, error("hash_mismatch"))
      // File records are transfers: their ids are UUIDs, as a sealed transfer's ids must be.
      val record = upload.record ?: mutableMapOf<String, Any?>("id" to UUID.randomUUID().toString(), "relativePath" to upload.name, "originalFileName" to upload.name,
        "storedFileName" to upload.id, "size" to upload.size, "contentHash" to upload.contentHash, "version" to 1,
        "uploadedAtUtc" to Instant.now().toString(), "isDeleted" to false, "deletedAtUtc" to null, "folderId" to ownFolder(c.user)["folderId"],
        "receiverDeviceId" to upload.targetDeviceId, "senderDeviceId" to upload.sender.id,
        "e2e" to upload.envelope, "e2eDigest" to upload.envelope?.let { envelopeDigest(it.getAsJsonObject("admission")) }).also {
        files[it["id"] as String] = it
        fileContents[it["id"] as String] = content
        upload.record = it
      }
      ok(mapOf("id" to upload.id, "fileRecordId" to record["id"], "relativePath" to record["relativePath"], "originalFileName" to upload.name,
        "sizeBytes" to upload.size, "contentHash" to upload.contentHash, "uploadedAtUtc" to record["uploadedAtUtc"],
        "uploadedByDeviceId" to upload.sender.id, "uploadedByDeviceName" to upload.sender.name, "ackCount" to acks(record).size, "deviceCount" to 1))
    }
    route("GET", "transfers/{recordId}/status") { c ->
      val record = files[c.groups[0]]?.takeIf { devices[it["senderDeviceId"]]?.userId == c.user.id } ?: return@route Reply(404, error("transfer_not_found"))
      ok(mapOf("recordId" to record["id"], "relativePath" to record["relativePath"], "originalFileName" to record["originalFileName"],
        "sizeBytes" to record["size"], "uploadedAtUtc" to record["uploadedAtUtc"], "acks" to acks(record)))
    }
    route("GET", "files/inbox") { c ->
      ok(files.values.filter { it["receiverDeviceId"] == c.device!!.id && it["isDeleted"] == false }.map { it - "receiverDeviceId" - "senderDeviceId" - "e2e" - "e2eDigest" })
    }
    route("GET", "files/{fileId}/content") { c ->
      val record = files[c.groups[0]]?.takeIf { it["receiverDeviceId"] == c.device!!.id && it["isDeleted"] == false } ?: return@route Reply(404, error("file_not_found"))
      // A sealed file names its envelope, so the device opens it with that envelope and no other.
      Reply(200, fileContents.getValue(record["id"] as String),
        record["e2eDigest"]?.let { mapOf("X-PritaBex-Manual-E2E" to "1", "X-PritaBex-Manual-Envelope" to it as String) } ?: emptyMap())
    }
    route("POST", "files/{fileId}/events") { c ->
      fileEvents += mapOf("fileId" to c.groups[0], "deviceId" to c.device!!.id, "type" to c.str("type"), "relativePath" to c.str("relativePath"), "atUtc" to (c.str("atUtc") ?: Instant.now().toString()))
      Reply(204)
    }

    // Share links
    route("GET", "share-links") { c -> ok(userLinks(c).map(::linkJson)) }
    route("GET", "share-links/summary") { c ->
      ok(mapOf("links" to userLinks(c).map {
        mapOf("id" to it.upload.activityId, "fileName" to "upload", "sizeBytes" to it.upload.size, "createdAtUtc" to it.createdAt.toString(),
          "expiresAtUtc" to it.expiresAt.toString(), "revokedAtUtc" to it.revokedAt?.toString())
      }))
    }
    route("DELETE", "share-links/{token}") { c ->
      // A link is named by its id (the upload's activity id) or by its token.
      val link = (links[c.groups[0]] ?: links.values.firstOrNull { it.upload.activityId == c.groups[0] })
        ?.takeIf { it.upload.userId == c.user.id } ?: return@route Reply(404, error("link_not_found"))
      val status = if (link.revokedAt != null) "already_revoked" else "revoked"
      if (link.revokedAt == null) link.revokedAt = Instant.now()
      ok(mapOf("id" to c.groups[0], "status" to status))
    }
    route("GET", "share-links/lookup") { c ->
      val link = links.values.lastOrNull { it.upload.userId == c.user.id && it.upload.activityId == c.query["activityId"] && it.revokedAt == null &&
        it.upload.contentHash.equals(c.query["contentHash"], ignoreCase = true) } ?: return@route Reply(404, error("link_not_found"))
      ok(mapOf("status" to "link-ready", "encryptionVersion" to 1, "activityId" to link.upload.activityId, "token" to link.token,
        "contentHash" to link.upload.contentHash, "createdAtUtc" to link.createdAt.toString(), "expiresAtUtc" to link.expiresAt.toString(), "recipientEmail" to null))
    }
    route("GET", "share-links/uploads/limits") { ok(mapOf("maxUploadBytes" to MAX_UPLOAD)) }
    route("POST", "share-links/uploads") { c ->
      val size = c.query.getValue("sizeBytes").toLong()
      if (size <= 0 || size > MAX_UPLOAD) return@route Reply(413, error("upload_too_large"))
      val upload = Upload(id(), c.user.id, c.query.getValue("activityId"), c.query.getValue("contentHash"), size,
        c.query["expiresInHours"]?.toIntOrNull() ?: 24, c.query["maxDownloads"]?.toIntOrNull())
      uploads[upload.id] = upload
      ok(mapOf("uploadId" to upload.id, "chunkSizeBytes" to CHUNK, "totalChunks" to upload.total))
    }
    route("PUT", "share-links/uploads/{uploadId}/chunks/{index}") { c ->
      val upload = uploads[c.groups[0]]?.takeIf { it.userId == c.user.id } ?: return@route Reply(404, error("upload_not_found"))
      val index = c.groups[1].toInt()
      if (index !in 0 until upload.total) return@route Reply(400, error("chunk_out_of_range"))
      c.header("X-Chunk-Sha256")?.let { expected ->
        val digest = sha256(c.body)
        val forms = setOf(Base64.getEncoder().encodeToString(digest), Base64.getUrlEncoder().withoutPadding().encodeToString(digest), digest.joinToString("") { "%02x".format(it) })
        if (forms.none { it.equals(expected, ignoreCase = true) }) return@route Reply(400, error("chunk_hash_mismatch"))
      }
      upload.chunks[index] = c.body
      ok(mapOf("index" to index, "received" to c.body.size))
    }
    route("POST", "share-links/uploads/{uploadId}/complete") { c ->
      val upload = uploads[c.groups[0]]?.takeIf { it.userId == c.user.id } ?: return@route Reply(404, error("upload_not_found"))
      val missing = (0 until upload.total).filter { it !in upload.chunks }
      if (missing.isNotEmpty()) return@route Reply(409, mapOf("missingChunks" to missing))
      if (upload.chunks.values.sumOf { it.size.toLong() } != upload.size) return@route Reply(400, error("size_mismatch"))
      val link = Link(secret(), upload, Instant.now())
      links[link.token] = link
      ok(linkJson(link))
    }
    route("GET", "s/{token}", auth = false) { c ->
      val link = links[c.groups[0]] ?: return@route Reply(404, error("link_not_found"))
      val max = link.upload.maxDownloads
      if (link.revokedAt != null || link.expiresAt.isBefore(Instant.now()) || (max != null && link.downloads >= max)) return@route Reply(410, error("link_gone"))
      link.downloads++
      ok(link.upload.chunks.values.fold(ByteArray(0)) { a, b -> a + b })
    }

    // Contacts
    route("GET", "me/contacts") { c ->
      val user = c.user
      val pending = invites.values.filter { it.scope == "contact" && it.userId == user.id && inviteStatus(it) == "pending" }
      ok(mapOf(
        "snapshotRevision" to (user.contacts.size + user.blocked.size).toLong(), "generatedAtUtc" to Instant.now().toString(),
        "contacts" to user.contacts.filterKeys { it in users }.map { (id, nickname) ->
          val online = devices.values.any { it.userId == id && !it.revoked && System.currentTimeMillis() - it.lastSeen < 300_000 }
          mapOf("contactUserId" to id, "displayName" to users.getValue(id).email, "nickname" to nickname, "status" to "accepted",
            "presence" to mapOf("state" to if (online) "online" else "offline", "lastSeenBucket" to null))
        },
        "incomingInvitations" to emptyList<Any>(),
        "outgoingInvitations" to pending.map { mapOf("id" to it.id, "direction" to "outgoing", "status" to "pending", "createdAtUtc" to null, "expiresAtUtc" to it.expiresAt.toString()) },
        "sharedFolders" to folderMembers.filterValues { user.id in it }.map { (folderId, members) ->
          mapOf("folderId" to folderId, "displayName" to folders[folderId]?.get("displayName"), "role" to "member", "membershipStatus" to members[user.id], "isOwner" to false)
        },
        "allowedActions" to mapOf("canCreateInvitation" to true, "canRemoveContact" to true, "canRenameContact" to true, "canShareFolder" to true),
      ))
    }
    route("PUT", "me/contacts/{contactUserId}/nickname") { c ->
      if (c.groups[0] !in c.user.contacts) return@route Reply(404, error("contact_not_found"))
      c.user.contacts[c.groups[0]] = c.str("nickname")?.trim()?.takeIf { it.isNotEmpty() }
      ok(mapOf("contactUserId" to c.groups[0], "nickname" to c.user.contacts[c.groups[0]]))
    }
    route("DELETE", "me/contacts/{contactUserId}") { c ->
      if (c.groups[0] !in c.user.contacts) return@route Reply(404, error("contact_not_found"))
      c.user.contacts.remove(c.groups[0])
      users[c.groups[0]]?.contacts?.remove(c.user.id)
      ok(mapOf("contactUserId" to c.groups[0], "status" to "removed"))
    }
    route("POST", "me/contacts/{contactUserId}/block") { c ->
      c.user.contacts.remove(c.groups[0])
      users[c.groups[0]]?.contacts?.remove(c.user.id)
      c.user.blocked += c.groups[0]
      ok(mapOf("contactUserId" to c.groups[0], "status" to "blocked"))
    }
  }

  /** The key-set root of a participant the caller may see: itself or a contact. */
  private fun root(c: Call, participantId: String): Map<String, Any?>? {
    val set = keySets[participantId]?.takeIf { participantId == c.user.id || participantId in c.user.contacts } ?: return null
    // The directory keeps the keys base64url without padding; manual-transfer roots carry standard Base64.
    fun std(key: String) = Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(set[key] as String))
    // The root names its key set by the hex SHA-256 of the set's canonical transcript (label, relay, both ids, both keys).
    fun prefixed(b: ByteArray) = java.nio.ByteBuffer.allocate(4 + b.size).putInt(b.size).put(b).array()
    fun uuid(v: Any?) = UUID.fromString(v as String).let { java.nio.ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array() }
    val transcript = prefixed("acmesync-contact-keyset-v1".toByteArray()) + prefixed((set["relayDomain"] as String).toByteArray()) +
      uuid(set["participantId"]) + uuid(set["keySetId"]) + Base64.getUrlDecoder().decode(set["receivePublicKey"] as String) +
      Base64.getUrlDecoder().decode(set["signingPublicKey"] as String)
    val hash = sha256(transcript).joinToString("") { "%02x".format(it) }
    return mapOf("participantId" to set["participantId"], "keySetId" to set["keySetId"], "keySetHash" to hash,
      "receivePublicKey" to std("receivePublicKey"), "signingPublicKey" to std("signingPublicKey"), "selfSignature" to std("selfSignature"),
      "epoch" to set["directoryRevision"])
  }

  /**
   * The digest a manual-transfer admission is known by: SHA-256 over the signed admission
   * transcript (context, wire length and hash, manifest hash, ephemeral key, wrapped key) and the
   * signature, each part length-prefixed after its label, in the app's manual-transfer format.
   */
  private fun envelopeDigest(a: JsonObject): String {
    fun p(b: ByteArray) = ByteBuffer.allocate(4 + b.size).putInt(b.size).put(b).array()
    fun str(v: String) = p(v.toByteArray())
    fun long(v: Long) = ByteBuffer.allocate(8).putLong(v).array()
    fun int(v: Int) = ByteBuffer.allocate(4).putInt(v).array()
    fun unhex(v: String) = ByteArray(v.length / 2) { v.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    fun b64(v: String) = Base64.getDecoder().decode(v)
    fun transcript(label: String, vararg parts: ByteArray) = parts.fold(str(label)) { acc, b -> acc + b }
    val x = a.getAsJsonObject("context")
    fun s(k: String) = str(x.get(k).asString)
    fun l(k: String) = long(x.get(k).asLong)
    val context = transcript("context", int(x.get("version").asInt), s("relay"), s("operationId"), s("senderAccount"), s("senderDeviceBinding"),
      s("receiverAccount"), s("receiverDevice"), s("senderKeyId"), s("senderKeyHash"), l("senderEpoch"), s("receiverKeyId"), s("receiverKeyHash"),
      l("receiverEpoch"), s("receiverPublicHash"), l("receiverKeyRevision"), s("clientBatchId"), int(x.get("batchIndex").asInt + 1),
      l("createdAt"), l("expiresAt"), s("fileName"))
    val signed = transcript("admission", p(context), long(a.get("wireLength").asLong), p(unhex(a.get("wireHash").asString)),
      p(unhex(a.get("manifestHash").asString)), p(b64(a.get("ephemeralPublicKey").asString)), p(b64(a.get("wrappedKey").asString)))
    return hex(sha256(transcript("envelope-digest", p(signed), p(b64(a.get("signature").asString)))))
  }

  /**
   * The digest a device grant's envelope is known by: SHA-256 over the carrier transcript (the grant
   * transcript of relay, owner, request and both devices with their keys, then epoch, key-set hash,
   * nonce and ciphertext), labels and variable parts length-prefixed, base64url, in the app's grant format.
   */
  private fun grantEnvelopeDigest(g: JsonObject): String {
    fun p(b: ByteArray) = ByteBuffer.allocate(4 + b.size).putInt(b.size).put(b).array()
    fun s(k: String) = p(g.get(k).asString.toByteArray())
    fun b(k: String) = Base64.getUrlDecoder().decode(g.get(k).asString)
    fun uuid(k: String) = UUID.fromString(g.get(k).asString).let { ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array() }
    val grant = p("pritabex-contact-device-grant-v1".toByteArray()) + s("relayDomain") + uuid("ownerParticipantId") + uuid("joinRequestId") +
      s("grantingDeviceId") + p(b("grantingDevicePublicKey")) + s("joiningDeviceId") + p(b("joiningDevicePublicKey"))
    val carrier = p("pritabex-contact-custody-carrier-v1".toByteArray()) + grant + ByteBuffer.allocate(8).putLong(g.get("grantEpoch").asLong).array() +
      b("keySetHash") + b("nonce") + b("ciphertext")
    return Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(carrier))
  }

  /** Both roots and the recipient's registered device certificate and account capability. */
  private fun preflight(c: Call): Reply {
    // No recipient user: the caller's own account (one of its own devices).
    val recipientUserId = c.query["recipientUserId"].orEmpty().ifEmpty { c.user.id }
    val sender = root(c, c.user.id) ?: return Reply(404, error("sender_key_set_missing"))
    val recipient = root(c, recipientUserId) ?: return Reply(404, error("recipient_key_set_missing"))
    val deviceId = c.query["recipientDeviceId"].orEmpty()
    val registration = devices.values.filter { it.userId == recipientUserId && !it.revoked && (deviceId.isEmpty() || it.id == deviceId) }
      .firstNotNullOfOrNull { registrations[it.id] }?.let { JsonParser.parseString(it).asJsonObject }
    return ok(mapOf("protocolVersion" to 1, "relay" to keySets.getValue(c.user.id)["relayDomain"], "sender" to sender, "recipient" to recipient,
      // A contact (account-wide) preflight names no device, and gets none back.
      "device" to registration?.get("device")?.takeIf { deviceId.isNotEmpty() }, "account" to registration?.get("account"), "recipientUserId" to recipientUserId))
  }

  private fun memberStatus(c: Call, status: String?): Reply {
    val members = folderMembers[c.groups[0]]
    if (c.groups[1] != c.user.id || members == null || c.user.id !in members) return Reply(404, error("membership_not_found"))
    if (status == null) members.remove(c.user.id) else members[c.user.id] = status
    return ok(mapOf("folderId" to c.groups[0], "membershipStatus" to (status ?: "declined")))
  }

  private fun resolve(c: Call): Reply {
    val invite = findInvite(c.str("link"), c.str("invite") ?: c.str("code")) ?: return Reply(404, error("invite_not_found"))
    return ok(mapOf("status" to inviteStatus(invite), "scope" to invite.scope))
  }

  private fun resolveJoin(c: Call, approve: Boolean): Reply {
    val request = joinRequests[c.groups[0]]?.takeIf { it.invite.userId == c.user.id } ?: return Reply(404, error("join_request_not_found"))
    if (request.status != "pending") return Reply(409, error("already_resolved"))
    if (approve) approveJoin(request, c.user.id) else request.status = "denied"
    return Reply(204)
  }

  private fun approveJoin(request: JoinRequest, userId: String) {
    request.status = "approved"
    request.invite.status = "consumed"
    devices[request.deviceId] = Device(request.deviceId, userId, request.deviceName, request.platform).also { it.e2ePublicKey = request.publicKey }
  }

  private fun visibleEvents(c: Call) = events.filter {
    it["userId"] == c.user.id && c.device!!.clipboardEnabled &&
      ((it["recipientDeviceIds"] as List<*>).isEmpty() || c.device.id in (it["recipientDeviceIds"] as List<*>) || it["originDeviceId"] == c.device.id)
  }

  private fun userLinks(c: Call): List<Link> {
    val limit = (c.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
    return links.values.filter { it.upload.userId == c.user.id }.takeLast(limit).reversed()
  }

  /** Splits a multipart/form-data body into its parts by name. */
  private fun multipart(c: Call): Map<String, ByteArray> {
    val boundary = ("--" + c.header("Content-Type")!!.substringAfter("boundary=").trim('"')).toByteArray()
    val body = c.body
    val parts = linkedMapOf<String, ByteArray>()
    var start = indexOf(body, boundary, 0)
    while (start >= 0) {
      val headerStart = start + boundary.size + 2
      val next = indexOf(body, boundary, headerStart)
      if (next < 0) break
      val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
      val headers = String(body, headerStart, headerEnd - headerStart)
      val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: "part${parts.size}"
      parts[name] = body.copyOfRange(headerEnd + 4, next - 2)
      start = next
    }
    return parts
  }

  private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
      for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
      return i
    }
    return -1
  }

  // offers9: the receiver declines one pending contact transfer (it leaves the offers, its content unsent); the inviter revokes an invite.
  init {
    route("POST", "transfers/{transferId}/decline") { c ->
      val transfer = transfers[c.groups[0]]?.takeIf { it["receiverUserId"] == c.user.id } ?: return@route Reply(404, error("transfer_not_found"))
      if (transfer["status"] != "pending") return@route Reply(409, error("transfer_not_pending"))
      transfer["status"] = "declined"
      transferPayloads.remove(c.groups[0])
      ok(mapOf("status" to "declined", "transferId" to c.groups[0]))
    }
    // The inviter revokes its pending contact invite; taking it afterwards fails as invite_revoked.
    route("POST", "invites/{inviteId}/revoke") { c ->
      val invite = invites[c.groups[0]]?.takeIf { it.userId == c.user.id && it.scope == "contact" } ?: return@route Reply(404, error("invite_not_found"))
      if (inviteStatus(invite) != "pending") return@route Reply(409, error("invite_${inviteStatus(invite)}"))
      invite.status = "revoked"
      ok(mapOf("inviteId" to invite.id, "status" to "revoked"))
    }
  }

  companion object {
    const val CHUNK = 1024 * 1024L
    const val MAX_UPLOAD = 512L * 1024 * 1024
    private val random = SecureRandom()

    @JvmStatic
    fun main(args: Array<String>) {
      val server = RelayStandIn((args.firstOrNull() ?: System.getProperty("relay.port"))?.toInt() ?: 0).start()
      println("Relay stand-in listening on ${server.url} (enter this address at sign-in)")
    }
  }
}
