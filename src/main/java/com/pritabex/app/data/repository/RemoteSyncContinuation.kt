package com.pritabex.app.data.repository
