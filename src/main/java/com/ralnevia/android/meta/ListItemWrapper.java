/*
 * Pairs a protobuf payload with the layout resource id an adapter uses to choose the row view, and
 * offers a factory for each kind of payload. Remark lists and arrays become rows one remark at a
 * time. loadUnsentPosts builds rows from the content provider for posts that have not finished
 * sending: it reloads each stored post as a RemarkPostInfo, which the post constructor then turns
 * into a RemarkPB through toRemarkPB.
 */
package com.ralnevia.android.meta;

import android.content.Context;
import android.database.Cursor;

import com.ralnevia.android.R;
import com.ralnevia.android.RemarkContentProvider;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;
import com.google.protobuf.nano.android.ParcelableMessageNano;

import java.util.ArrayList;
import java.util.List;

public class ListItemWrapper {
    // layout resource id
    public int viewType;
    public ParcelableMessageNano content;
    public RemarkPostInfo remarkPostInfo;

    public ListItemWrapper(ParcelableMessageNano content, int viewType) {
        this.content = content;
        this.viewType = viewType;
    }

    /**
     * Keeps the post and also derives content from it at construction time. Later edits to the
     * post, or to UserSession.person, which toRemarkPB reads, therefore do not change content.
     */
    public ListItemWrapper(RemarkPostInfo remarkPostInfo) {
        this.remarkPostInfo = remarkPostInfo;
        this.viewType = R.layout.remark_list_live_people_item;
        content = remarkPostInfo.toRemarkPB();
    }

    /**
     * Leaves viewType at 0 and both content and remarkPostInfo null.
     */
    public ListItemWrapper() {
        //noop
    }

    public int getViewType() {
        return viewType;
    }

    public ParcelableMessageNano getContent() {
        return content;
    }

    public void setContent(ParcelableMessageNano content) {
        this.content = content;
    }

    /** The names the list adapter uses for the content. */
    public ParcelableMessageNano getData() {
        return content;
    }

    public void setData(ParcelableMessageNano content) {
        this.content = content;
    }

    public static ListItemWrapper ofPerson(RemarkProtos.Person person) {
        return new ListItemWrapper(person, R.layout.remark_main_person_info_header);
    }

    public static ListItemWrapper ofRemark(RemarkProtos.RemarkPB remark) {
        return new ListItemWrapper(remark, R.layout.remark_list_live_people_item);
    }

    /**
     * Things share the person header layout, so viewType alone does not tell a thing row from a
     * person row; only the type of content does.
     */
    public static ListItemWrapper ofThing(RemarkProtos.ThingPB thing) {
        return new ListItemWrapper(thing, R.layout.remark_main_person_info_header);
    }

    public static ListItemWrapper ofPostInfo(RemarkPostInfo remarkPostInfo) {
        return new ListItemWrapper(remarkPostInfo);
    }

    /**
     * Empty-state row whose content stays null, so code reading getContent or getData for this row
     * gets null.
     */
    public static ListItemWrapper ofEmpty() {
        return new ListItemWrapper(null, R.layout.view_list_empty);
    }

    /**
     * A null list gives an empty list rather than null, and each remark becomes one row with the
     * live-people layout.
     */
    public static List<ListItemWrapper> wrapRemarkList(List<RemarkProtos.RemarkPB> remarks) {
        List<ListItemWrapper> wrappers = new ArrayList<>();
        if (remarks != null) {
            for (RemarkProtos.RemarkPB remark : remarks) {
                wrappers.add(ofRemark(remark));
            }
        }
        return wrappers;
    }

    /**
     * Same as wrapRemarkList but for arrays; a null array also gives an empty list.
     */
    public static List<ListItemWrapper> wrapRemarkArray(RemarkProtos.RemarkPB[] remarks) {
        List<ListItemWrapper> wrappers = new ArrayList<>();
        if (remarks != null) {
            for (RemarkProtos.RemarkPB remark : remarks) {
                wrappers.add(ofRemark(remark));
            }
        }
        return wrappers;
    }

    public static List<ListItemWrapper> emptyList() {
        return new ArrayList<>();
    }

    /**
     * Returns an empty list, never null, when context is null or no stored post matches.
     */
    public static List<ListItemWrapper> loadUnsentPosts(Context context) {
        List<ListItemWrapper> posts = new ArrayList<>();
        if (context == null) {
            return posts;
        }
        Cursor cursor = null;
        try {
            // The selection compares stored status values with enum ordinals written as strings.
            // FAILED is ordinal 0 and POSTING is ordinal 2, so the arguments are "0" and "2", and
            // reordering RemarkPostStatus would change which rows match.
            cursor = context.getContentResolver().query(RemarkContentProvider.PostInfoColumns.contentUri, RemarkContentProvider.PostInfoColumns.columns, "remark_post_info_send_status = ? or remark_post_info_send_status = ?", new String[]{String.valueOf(RemarkPostStatus.REMARK_POST_STATUS_FAILED.ordinal()), String.valueOf(RemarkPostStatus.REMARK_POST_STATUS_POSTING.ordinal())}, null);
            // moveToFirst is false on an empty cursor, which skips the do-while; without this
            // check the first getString would run on a result with no rows.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Only posts whose send_to value passes sendToContainsEveryone become rows.
                    // Each match is then reloaded in full by its id through
                    // RemarkDbHelper.getPostInfo, rather than built from this cursor row.
                    if (RemarkDbHelper.sendToContainsEveryone(cursor.getString(cursor.getColumnIndexOrThrow("remark_post_info_send_to")))) {
                        posts.add(ofPostInfo(RemarkDbHelper.getPostInfo(context, cursor.getString(cursor.getColumnIndexOrThrow("remark_post_info_id")))));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when getColumnIndexOrThrow throws for a
            // missing column.
            if (cursor != null) {
                cursor.close();
            }
        }
        return posts;
    }
}
