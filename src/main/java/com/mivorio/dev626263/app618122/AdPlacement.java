package com.mivorio.dev626263.app618122;

/**
 * Where on a screen an ad goes.
 */
public final class AdPlacement {

    public enum AdPosition {
        CONTENT,
        DEFAULT
    }
}
