/*
 * A search result row whose look is fixed once, at construction, from its view type. updateStyle
 * picks the icon, the icon tint, and the subtitle's text, colour and visibility. Later binds
 * change only the title and the stored SearchResult. Clicks on the row go to the listener together
 * with the type. The holder puts itself in the row's tag, so code holding only the view can reach
 * it.
 */
package com.ralnevia.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevia.android.R;

public class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final String TAG = SearchResultViewHolder.class.getSimpleName();

    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;

    private SearchResultAdapter.OnSearchItemClickListener listener;
    private int viewType;
    private SearchResultAdapter.SearchResult searchResult;

    public SearchResultViewHolder(View itemView, int viewType, SearchResultAdapter.OnSearchItemClickListener onSearchItemClickListener) {
        super(itemView);
        this.viewType = viewType;
        listener = onSearchItemClickListener;
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        titleView = (TextView) itemView.findViewById(R.id.title);
        subtitleView = (TextView) itemView.findViewById(R.id.subtitle);

        this.viewType = viewType;
        updateStyle();

        itemView.setOnClickListener(this);
        // The tag lets code that has only the row view get back to this holder and its
        // SearchResult.
        itemView.setTag(this);
    }

    /**
     * Types 0 to 4 each have a case, and any other value falls to default. Default matches type 1
     * except for the subtitle colour: primaryDark instead of primary. Type 3 alone uses the
     * divider icon with a primaryDark tint, and types 0 and 3 hide the subtitle.
     */
    private void updateStyle() {
        int icon;
        int subtitle;
        int iconColorHint;
        int subtitleColor;
        boolean showSubtitle;

        switch (viewType) {
            case 0:
                icon = R.drawable.ic_search_history;
                iconColorHint = R.color.colorAccent;

                subtitle = R.string.open_label;
                subtitleColor = R.color.colorPrimaryDark;

                showSubtitle = false;
                break;
            case 1:
                icon = R.drawable.ic_search_history;
                iconColorHint = R.color.colorAccent;

                subtitle = R.string.open_label;
                subtitleColor = R.color.colorPrimary;

                showSubtitle = true;
                break;
            case 2:
                icon = R.drawable.ic_search_history;
                iconColorHint = R.color.colorAccent;

                subtitle = R.string.thing_title;
                subtitleColor = R.color.colorPrimaryDark;

                showSubtitle = true;
                break;
            case 3:
                icon = R.drawable.ic_search_divider;
                iconColorHint = R.color.colorPrimaryDark;

                subtitle = R.string.open_label;
                subtitleColor = R.color.colorPrimaryDark;

                showSubtitle = false;
                break;
            case 4:
                icon = R.drawable.ic_search_history;
                iconColorHint = R.color.colorAccent;

                subtitle = R.string.ranking_title;
                subtitleColor = R.color.colorPrimaryDark;

                showSubtitle = true;
                break;
            default:
                icon = R.drawable.ic_search_history;
                iconColorHint = R.color.colorAccent;

                subtitle = R.string.open_label;
                subtitleColor = R.color.colorPrimaryDark;

                showSubtitle = true;
        }

        iconView.setImageResource(icon);
        iconView.setColorFilter(iconView.getResources().getColor(iconColorHint));

        subtitleView.setText(subtitle);
        subtitleView.setTextColor(subtitleView.getResources().getColor(subtitleColor));

        // INVISIBLE rather than GONE keeps the subtitle's space in the layout even when it is
        // hidden.
        if (showSubtitle) {
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.INVISIBLE);
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public void onClick(View v) {
        // Every type reaches default, so any click is forwarded when a listener exists; with a
        // null listener, clicks do nothing.
        switch (viewType) {
            default:
                if (listener != null) {
                    listener.onItemClick(v, viewType);
                }
        }
    }

    public SearchResultAdapter.SearchResult getSearchResult() {
        return searchResult;
    }

    /**
     * Called by SearchResultAdapter on each bind, so it holds the entry most recently shown in
     * this row.
     */
    public void setSearchResult(SearchResultAdapter.SearchResult searchResult) {
        this.searchResult = searchResult;
    }
}
