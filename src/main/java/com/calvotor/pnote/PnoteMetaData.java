/*
 * Reads the application's manifest meta-data once, when constructed, into two final fields: the
 * launch activity class name and the small icon resource id.
 */
package com.calvotor.pnote;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Pnoteの設定をAndroidManifest.xmlのmeta-dataから読む
 */
class PnoteMetaData {
    final String launchActivityClassName;
    /**
     * 0 when the manifest gives no icon.
     */
    final int smallIconId;

    PnoteMetaData( Context context ) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA ).metaData;
        }
        catch ( PackageManager.NameNotFoundException e ) {
            Log.e( PnoteUtil.TAG, e.getMessage(), e );
        }
        // A failed package lookup or a manifest without meta-data leaves null here; the empty
        // Bundle lets both reads below fall back to their defaults, null for the class name and 0
        // for the icon.
        if ( metaData == null ) {
            metaData = new Bundle();
        }
        launchActivityClassName = metaData.getString( "com.calvotor.pnote.launch_activity" );
        smallIconId = metaData.getInt( "com.calvotor.pnote.small_icon", 0 );
    }
}
