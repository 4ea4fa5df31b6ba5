package com.pritabex.app.data.repository;

// empty
public interface RepositoryMarker2 {}
