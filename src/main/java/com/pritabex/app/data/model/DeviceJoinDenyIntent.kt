/*
 * The one reason a device join can be denied: the codes did not match.
 */
package com.pritabex.app.data.model

@Suppress("EnumEntryName")
enum class DeviceJoinDenyIntent { codeMismatch }
