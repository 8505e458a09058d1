package com.mivorio.dev626263.app618122;

/**
 * Marks a class that takes part in the audio cache's events; it declares no methods.
 */
public interface CacheEventListener {
}
