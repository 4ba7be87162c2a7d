package com.valrenia.sdk.webview;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

final class FileChooserResultUris {
    private FileChooserResultUris() {
    }

    /**
     * Every ClipData item's URI when several files were picked, else the data URI. Returns null
     * when the intent is null or holds none, which the page reads as nothing picked.
     */
    static Uri[] fromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int index = 0; index < uris.length; index++) {
                uris[index] = clipData.getItemAt(index).getUri();
            }
            return uris;
        }
        Uri uri = data.getData();
        return uri == null ? null : new Uri[] {uri};
    }
}
