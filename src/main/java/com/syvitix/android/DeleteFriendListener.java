/*
 * Dialog button handler that calls doDeleteFriend on the ProfileActivity it was built with, for
 * whichever button it is attached to.
 */
package com.syvitix.android;

import android.content.DialogInterface;

class DeleteFriendListener implements DialogInterface.OnClickListener {
    final ProfileActivity activity;
    DeleteFriendListener(final ProfileActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.doDeleteFriend();

    }
}
