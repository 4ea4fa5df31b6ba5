package com.pritabex.app.data.repository

/** The first commit's name for a secure share import's metadata (RepositoryLambda kind 4 reads its importId). */
typealias ChunkMetadata = SecureShareImportMetadata
