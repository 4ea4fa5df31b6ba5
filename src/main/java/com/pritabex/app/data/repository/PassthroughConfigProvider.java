package com.pritabex.app.data.repository;

/**
 * Shared singleton; getConfig passes this instance to a_2.q and returns its result.
 */
public final class PassthroughConfigProvider implements ConfigProvider {

    public static final PassthroughConfigProvider instance = new PassthroughConfigProvider();

    @Override
    public final AppConfig getConfig() {
        return io.sentry.config.a_2.q(this);
    }
}
