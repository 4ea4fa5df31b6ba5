package com.pritabex.app.data.repository

/** Where a clipboard send stands, overall or for one recipient device. */
enum class DeliveryStatus { Idle, Sending, Pending, Delivered, Unconfirmed, Failed }
