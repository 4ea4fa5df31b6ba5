package com.pritabex.app.data.repository

/** What a secure-share import holds; its name is part of each chunk's authenticated data. */
enum class ClipboardItemType { Text, Image, File }
