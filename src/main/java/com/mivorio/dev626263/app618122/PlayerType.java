package com.mivorio.dev626263.app618122;

/**
 * How the player plays a podcast: STREAM plays it from the network as it arrives.
 */
public enum PlayerType {
    STREAM
}
