/*
 * Request body carrying a single nickname, which may be null.
 */
package com.pritabex.app.data.api.dto

data class SetContactNicknameRequestDto(val nickname: String?)
