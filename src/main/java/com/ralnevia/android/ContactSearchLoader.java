/*
 * Loads contact search results on a loader background thread. When the query is non-null and the
 * search type is 0, it asks the person content provider for friends whose user name or its pinyin
 * starts with the query. It then puts an "add contact" item first unless one result's name equals
 * the query exactly. Every start of the loader forces a new load, so results are never reused
 * between starts.
 */
package com.ralnevia.android;

import android.content.Context;
import android.database.Cursor;

import com.ralnevia.android.adapter.SearchResultAdapter.SearchResult;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchLoader extends android.support.v4.content.AsyncTaskLoader<List<SearchResult>> {

    private static final String TAG = ContactSearchLoader.class.getSimpleName();
    private String query;
    /**
     * Only 0 runs a search; any other value makes searchContacts return an empty list.
     */
    private int searchType;

    @Override
    public List<SearchResult> loadInBackground() {
        // Runs off the main thread; the whole result comes from searchContacts.
        return searchContacts();
    }

    public ContactSearchLoader(Context context, String query, int type){
        super(context);
        this.query = query;
        this.searchType = type;
    }

    public List<SearchResult> searchContacts(){
        List<SearchResult> results = new ArrayList<>();

        // A null query or a non-zero type skips the query entirely, so no add-contact item is
        // produced either.
        if(query != null && searchType == 0) {
            // search friends from the local content provider
            results.addAll(queryContacts());
        }
        return results;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // forceLoad on every start means each start re-queries the provider rather than delivering
        // an earlier result.
        forceLoad();
    }

    private List<SearchResult> queryContacts(){
        List<SearchResult> contacts = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Both LIKE arguments are the query plus "%", giving a prefix match: "li" matches
            // "lin" by name or by pinyin; is_friend must be 1.
            cursor = getContext().getContentResolver().query(RemarkContentProvider.PersonColumns.contentUri,
                    RemarkContentProvider.PersonColumns.columns,
                    "(user_name like ? or user_name_pinyin like ?) and is_friend = ?",
                    new String[]{query + "%", query + "%", String.valueOf(1)},
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each row becomes a result of type 1 whose text is the user_name column and
                    // whose person is built from the same row.
                    contacts.add(new SearchResult(cursor.getString(
                            cursor.getColumnIndex("user_name")),
                            1, RemarkDbHelper.personFromCursor(cursor)));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        // add search user item if not exist
        boolean addSearch =  true;
        for(SearchResult s : contacts){
            // Exact, case-sensitive comparison: query "Li" with a result "Li" drops the add item,
            // but a result "li" does not.
            if(s.text.equals(query)){
                addSearch =  false;
                break;
            }
        }

        if(addSearch){
            // Index 0 places the add-contact item ahead of all matched friends.
            contacts.add(0, createSearchItem());
        }
        return contacts;
    }

    private SearchResult createSearchItem(){
        // The query is formatted into the add-contact text; type 0 marks it apart from the type 1
        // friend rows and it carries no person.
        return new SearchResult(String.format(getContext().getString(R.string.text_add_contact), query),
                0);
    }

}
