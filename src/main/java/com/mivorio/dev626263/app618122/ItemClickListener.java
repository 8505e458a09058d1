package com.mivorio.dev626263.app618122;

/**
 * Told which item of a list was tapped.
 */
public interface ItemClickListener {

    /**
     * Opens the photo at the adapter position; -1 when the item had no position.
     */
    void openPhoto(int position);
}
