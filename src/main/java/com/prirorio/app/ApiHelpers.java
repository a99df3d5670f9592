/*
 * Static helpers that each forward one call to a platform builder: one creates a
 * ContentInfo.Builder, and the others set flags, a link URI or extras on it, picture-in-picture
 * options on PictureInPictureParams.Builder, or a NetworkRequest.Builder option.
 */
package com.prirorio.app;

import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

// Thin wrappers around newer platform APIs.
public abstract class ApiHelpers {
    public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    /**
     * Always passes false, so seamless resize can only be switched off through this helper.
     */
    public static void disableSeamlessResize(PictureInPictureParams.Builder b) {
        b.setSeamlessResizeEnabled(false);
    }

    public static void setAutoEnterEnabled(PictureInPictureParams.Builder b, boolean on) {
        b.setAutoEnterEnabled(on);
    }

    /**
     * Always passes true.
     */
    public static void includeOtherUidNetworks(NetworkRequest.Builder b) {
        b.setIncludeOtherUidNetworks(true);
    }

    public static void setFlags(ContentInfo.Builder b, int flags) {
        b.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder b, Uri uri) {
        b.setLinkUri(uri);
    }

    public static void setExtras(ContentInfo.Builder b, Bundle extras) {
        b.setExtras(extras);
    }
}
