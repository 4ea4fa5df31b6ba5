package com.pritabex.app.data.repository;

/**
 * Single shared instance; getConfig returns a_2.q applied to this provider.
 */
public final class FallbackConfigProvider implements ConfigProvider {

    public static final FallbackConfigProvider instance = new FallbackConfigProvider();

    @Override
    public final AppConfig getConfig() {
        return io.sentry.config.a_2.q(this);
    }
}
