package com.pritabex.app.data.repository;

/**
 * Singleton with no state; getConfig delegates to a_2.q with this instance.
 */
public final class DefaultConfigProvider implements ConfigProvider {

    public static final DefaultConfigProvider instance = new DefaultConfigProvider();

    @Override
    public final AppConfig getConfig() {
        return io.sentry.config.a_2.q(this);
    }
}
