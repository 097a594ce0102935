/*
 * Lists SearchResult entries in a RecyclerView. Each entry's viewType becomes its row's view type,
 * and every row inflates the same search_item layout. SearchResultViewHolder styles itself from
 * that type and forwards clicks to the listener passed in here. Binding sets only the title and
 * the stored entry.
 */
package com.ralnevia.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;

import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter {
    private static final String TAG = SearchResultAdapter.class.getSimpleName();

    /**
     * Held by reference and not copied, so changes to the list show only after the adapter is
     * notified.
     */
    private List<SearchResult> results;
    private OnSearchItemClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSearchResult((SearchResultViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSearchViewHolder(parent, viewType);
    }

    public SearchResultAdapter(List<SearchResult> searchResults, OnSearchItemClickListener onSearchItemClickListener) {
        results = searchResults;
        listener = onSearchItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Read per position, so RecyclerView reuses a holder only for rows of the same type; this
        // matters because the holder fixes its style in its constructor.
        return results.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public SearchResultViewHolder createSearchViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false gives the row layout params without attaching it.
        return new SearchResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false), viewType, listener);
    }

    public void bindSearchResult(SearchResultViewHolder holder, int position) {
        // Only the title and the stored entry change on bind; the icon and subtitle come from the
        // type fixed when the holder was created.
        holder.getTitleView().setText(results.get(position).text);
        holder.setSearchResult(results.get(position));
    }

    /**
     * Neither constructor sets thing; it stays null unless it is assigned directly.
     */
    public static class SearchResult {
        public String text;
        public int viewType;
        public RemarkProtos.ThingPB thing;
        public RemarkProtos.Person person;

        public SearchResult(String text, int viewType) {
            this.text = text;
            this.viewType = viewType;
        }

        public SearchResult(String text, int viewType, RemarkProtos.Person person) {
            this.text = text;
            this.viewType = viewType;
            this.person = person;
        }
    }

    /**
     * Receives the clicked row view and the view type of that row.
     */
    public interface OnSearchItemClickListener {
        void onItemClick(View view, int viewType);
    }
}
