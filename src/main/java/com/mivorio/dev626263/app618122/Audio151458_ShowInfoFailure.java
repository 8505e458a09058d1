/*
 * On a failed track-info lookup, closes dialog 3 on the owning Audio151458 and shows a long toast;
 * no info dialog opens.
 */
package com.mivorio.dev626263.app618122;

import android.widget.Toast;

final class Audio151458_ShowInfoFailure implements Runnable {
    final Audio151458 owner;

    Audio151458_ShowInfoFailure(Audio151458 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
