package com.calvotor.pnote;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * リモートプッシュを受けて通知を出す。data の message, badge, sound, launch, mid と、
 * 拡張表示の項目 (title, subtext, info, big-content-title, big-text, summary-text, image) を使う。
 */
public class PnoteMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived( RemoteMessage remoteMessage ) {
        Map< String, String > data = remoteMessage.getData();
        String badge = data.get( "badge" );
        PnoteUtil.generateNotification(
                this,
                data.get( "message" ),
                badge == null || badge.isEmpty() ? 0 : Integer.parseInt( badge ),
                data.get( "sound" ),
                data.get( "launch" ),
                data.get( "mid" ),
                data
        );
    }
}
