/*
 * Shows remark thumbnails for picking. Each remark is wrapped with its check state, starting
 * unchecked. A tap flips the wrapper's state and rebinds that cell, which shows or hides the check
 * mark. getPickedMedia reads the wrappers, so the picks hold across view recycling and reflect
 * every tap made so far.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.R;
import com.ralnevia.android.meta.ShareMyDayMediaRemarkWrapper;
import com.ralnevia.android.nano.RemarkProtos;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of remarks that the user picks by tapping, each tap turning its check on or off.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {

    /**
     * The checked state lives here in the wrappers, not in the views, so a recycled cell is bound
     * back to the state of its current position.
     */
    private final List<ShareMyDayMediaRemarkWrapper> items = new ArrayList<>();
    private final LayoutInflater inflater;

    public MediaAdapter(List<RemarkProtos.RemarkPB> remarks, Context context) {
        for (RemarkProtos.RemarkPB remark : remarks) {
            items.add(new ShareMyDayMediaRemarkWrapper(remark, false));
        }
        inflater = LayoutInflater.from(context);
    }

    /**
     * The ids of the picked remarks, comma-separated, in list order; empty when none is picked.
     */
    public String getPickedMedia() {
        List<String> ids = new ArrayList<>();
        for (ShareMyDayMediaRemarkWrapper item : items) {
            if (item.isChecked()) {
                ids.add(item.getRemark().id);
            }
        }
        // The ids are joined in list order. For example, with the first and third of three remarks
        // picked, the result is "idA,idC"; with none picked it is the empty string.
        return TextUtils.join(",", ids);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.media_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ShareMyDayMediaRemarkWrapper item = items.get(position);
        String picture = item.getRemark().picture;
        // A picture starting with "/" is read as a local file path and loaded with a file URI; any
        // other value has "!144webp" appended and is parsed as a URL.
        holder.thumbnail.setImageURI(picture.startsWith("/")
                ? Uri.fromFile(new java.io.File(picture)) : Uri.parse(picture + "!144webp"));
        // INVISIBLE keeps the mark's space in the layout, so the cell does not shift when it is
        // checked.
        holder.check.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured wrapper is flipped, not the bound position. The cell is then
                // refreshed at its current adapter position, which stays right if rows moved since
                // binding.
                item.setChecked(!item.isChecked());
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView thumbnail;
        final ImageView check;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (SimpleDraweeView) itemView.findViewById(R.id.media_thumbnail);
            check = (ImageView) itemView.findViewById(R.id.media_check);
        }
    }
}
