/*
 * Process-wide singleton that carries share and view state between screens: the shared data URI,
 * the remark and video doodle bitmaps, a browse URI, the drawing's paths and paints, flags saying
 * a share or view intent is being handled, and a pending share with its extras. Setters store
 * references as given.
 */
package com.ralnevia.android;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * A singleton holding the state of the current share or view intent
 * and the drawing made for it.
 */
public class ShareState {

    private static final ShareState INSTANCE = new ShareState();

    /**
     * URI of the content that arrived with the share intent.
     */
    private Uri shareDataUri;
    private Bitmap remarkBitmap;
    private Bitmap videoDoodleBitmap;
    private Uri browseViewUri;
    /**
     * The list passed to setDrawPaths is kept by reference, so clear empties the caller's list as
     * well.
     */
    private List<Path> drawPaths;
    private List<Paint> drawPaints;

    private boolean handleShareIntent;
    private boolean handleViewIntent;

    /**
     * A share of text (ShareToUserActivity) that came in while signed out, with its extras.
     */
    private boolean pendingShare;
    private Bundle pendingShareExtras;

    private ShareState(){
        // Both intent flags start false; every other field starts null or false.
        handleShareIntent = false;
        handleViewIntent = false;
    }

    public static ShareState getInstance(){
        return INSTANCE;
    }

    public boolean isHandleShareIntent() {
        return handleShareIntent;
    }

    public void setHandleShareIntent(boolean isHandleShareIntent) {
        this.handleShareIntent = isHandleShareIntent;
    }

    public Uri getShareDataUri() {
        return shareDataUri;
    }

    public void setShareDataUri(Uri shareDataUri) {
        this.shareDataUri = shareDataUri;
    }

    public Bitmap getRemarkBitmap() {
        return remarkBitmap;
    }

    public void setRemarkBitmap(Bitmap remarkBitmap) {
        this.remarkBitmap = remarkBitmap;
    }

    public Bitmap getVideoDoodleBitmap() {
        return videoDoodleBitmap;
    }

    public void setVideoDoodleBitmap(Bitmap videoDoodleBitmap) {
        this.videoDoodleBitmap = videoDoodleBitmap;
    }

    public boolean isHandleViewIntent() {
        return handleViewIntent;
    }

    public void setHandleViewIntent(boolean shouldHandleViewIntent) {
        this.handleViewIntent = shouldHandleViewIntent;
    }

    public void setPendingShare(boolean pendingShare) {
        this.pendingShare = pendingShare;
    }

    public void setPendingShareExtras(Bundle pendingShareExtras) {
        this.pendingShareExtras = pendingShareExtras;
    }

    public Uri getBrowseViewUri() {
        return browseViewUri;
    }

    public void setBrowseViewUri(Uri browseViewUri) {
        this.browseViewUri = browseViewUri;
    }

    public List<Path> getDrawPaths() {
        return drawPaths;
    }

    public void setDrawPaths(List<Path> savePathList) {
        this.drawPaths = savePathList;
    }

    public List<Paint> getDrawPaints() {
        return drawPaints;
    }

    public void setDrawPaints(List<Paint> savePaintList) {
        this.drawPaints = savePaintList;
    }

    /**
     * Only the path and paint lists are emptied, in place and not set to null; flags, URIs,
     * bitmaps and the pending share are kept.
     */
    public void clear(){
        if(drawPaints != null)
            drawPaints.clear();

        if (drawPaths != null)
            drawPaths.clear();
    }
}
