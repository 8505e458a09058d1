package com.mivorio.dev626263.app618122;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for the app's PendingIntents. PendingIntents with the same intent and request
 * code are one, so each gets a code of its own.
 */
public final class PendingIntentIds {

    // Started from the clock, so the codes of an earlier run of the app, whose PendingIntents may
    // still be held by a service, are not handed out again.
    private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private PendingIntentIds() {
    }

    /**
     * A new code on every call.
     */
    public static int nextCode() {
        return lastCode.incrementAndGet();
    }
}
