/*
 * Turns a fired local-push alarm into a notification, passing the intent's push id, message, badge
 * count and sound to PnoteUtil.generateNotification; a missing id or badge becomes 0.
 */
package com.calvotor.pnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * registerLocalPushのアラームを受けて通知を出す
 */
public class PnoteLocalPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent ) {
        PnoteUtil.generateNotification(
                context,
                intent.getIntExtra( "push_id", 0 ),
                intent.getStringExtra( "message" ),
                intent.getIntExtra( "badge", 0 ),
                intent.getStringExtra( "sound" )
        );
    }
}
