package com.pritabex.app.data.repository;

/**
 * Supplies an AppConfig; the singleton providers in this package delegate to a_2.q.
 */
public interface ConfigProvider {
    AppConfig getConfig();
}
