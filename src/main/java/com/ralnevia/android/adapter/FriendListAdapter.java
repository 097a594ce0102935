package com.ralnevia.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ralnevia.android.R;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.api.ModelListener;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for the friends tab: a count row, a menu row, then one letter divider per initial, each
 * followed by the people whose usernamePinyin starts with that letter.
 */
public class FriendListAdapter extends RecyclerView.Adapter<FriendListViewHolder>
        implements ModelListener<RemarkProtos.Person> {
    private static final String TAG = FriendListAdapter.class.getSimpleName();
    private List<FriendListItem> items = new ArrayList<>();
    private Context context;
    private int itemSize;
    private int photoSize;
    private TextView countView;

    public FriendListAdapter(Context cxt, RemarkProtos.Person[] personArr) {
        super();
        this.context = cxt;
        itemSize = cxt.getResources().getDimensionPixelSize(R.dimen.list_item_small);
        photoSize = itemSize;
        // Sorting before grouping is what puts the groups in alphabetical order, since keys are
        // recorded in first-seen order; a null usernamePinyin makes this comparator throw.
        Arrays.sort(personArr,
                (lhs, rhs) -> lhs.usernamePinyin.compareToIgnoreCase(rhs.usernamePinyin));
        SparseArray<List<RemarkProtos.Person>> map = new SparseArray<>();
        List<Integer> keys = new ArrayList<>();
        for (RemarkProtos.Person person : personArr) {
            // People with an empty or null usernamePinyin get no row at all.
            if (person.usernamePinyin != null && person.usernamePinyin.length() > 0) {
                // The key is the upper-cased first character as an int, so "alice" and "Bob" land
                // under 'A' and 'B', and the divider title is rebuilt from it with a char cast.
                int key = String.valueOf(person.usernamePinyin.charAt(0))
                        .toUpperCase().charAt(0);
                Logger.debug(TAG, String.valueOf(person.usernamePinyin.charAt(0)).toUpperCase());
                if (map.get(key) != null) {
                    map.get(key).add(person);
                }else {
                    keys.add(key);
                    map.put(key, new ArrayList<>());
                    map.get(key).add(person);
                }
            }
        }
        items.clear();
        // The count row is always at position 0, then the two invite rows and the menu row;
        // binding relies on these fixed header rows.
        items.add(new FriendListItem(R.layout.list_row_item_count, null, null));
        items.add(new FriendListItem(R.layout.list_row_item_invite_by_contacts, null, null));
        items.add(new FriendListItem(R.layout.list_row_item_invite_by_wechat, null, null));
        items.add(new FriendListItem(R.layout.list_row_item_menu, null, null));

        for (int key : keys) {
            if (map.get(key) != null && map.get(key).size() > 0) {
                items.add(new FriendListItem(R.layout.list_row_item_divider, null,
                        String.valueOf((char) key)));
                for (RemarkProtos.Person person : map.get(key)) {
                    items.add(new FriendListItem(R.layout.list_row_item_person, person, null));
                }
            }
        }
        // Registering here means the broadcaster holds this adapter from construction on;
        // onUpdate, onDelete and onCreate are driven by it.
        ModelBroadcaster.getInstance(cxt).register(this);
    }

    @Override
    public FriendListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FriendListViewHolder(LayoutInflater.from(context)
                                          .inflate(viewType, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(FriendListViewHolder holder, final int position) {
        FriendListItem data = items.get(position);
        holder.setItem(data);
        switch (data.type) {
            case R.layout.list_row_item_count:
                // The badge view is kept so setUnreadCount can update it later without a rebind;
                // it stays null until the count row has been bound once.
                countView = holder.getBadgeView();
                setUnreadCount(RemarkDbHelper.unreadRequestCount(context));
                break;
            case R.layout.list_row_item_person:
                ImageRequest request = ImageRequestBuilder
                  .newBuilderWithSource(Uri
                    .parse(items.get(position).person.profilePhoto + "!150webp"))
                  .setResizeOptions(new ResizeOptions(photoSize, itemSize))
                  .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                  .setImageRequest(request)
                  .build();
                holder.getAvatarView().setController(controller);
                holder.getTitleView().setText(RemarkUtils.getDisplayName(items.get(position).person));
                holder.getSubtitleView().setText(items.get(position).person.username);

                break;
            case R.layout.list_row_item_menu:
                break;
            case R.layout.list_row_item_divider:
                holder.getTitleView().setText(items.get(position).title);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public void onUpdate(RemarkProtos.Person data) {
        Logger.debug(TAG, "onUpdate");
        if (data != null && items != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                // Only person rows carry a person; header and divider rows hold null and are
                // skipped.
                if (items.get(i).type == R.layout.list_row_item_person &&
                  items.get(i).person != null &&
                  items.get(i).person.id == data.id) {
                    items.get(i).person = data;
                    // Every matching row is replaced, so a person listed twice is updated in both
                    // places.
                    notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void onDelete(RemarkProtos.Person data) {
        if (data != null && items != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (items.get(i).type == R.layout.list_row_item_person &&
                  items.get(i).person != null &&
                  items.get(i).person.id == data.id
                  ) {
                    // Removal is delegated per matching index while the loop keeps running to the
                    // size captured before.
                    notifyItemRemoved(i);
                }
            }
        }
    }

    @Override
    public void onCreate(RemarkProtos.Person data) {
        if (items != null && data != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                // Inserts before the first person row whose pinyin sorts after the new one,
                // without adding a divider for a new initial; a null pinyin on data throws in
                // compareToIgnoreCase.
                if (items.get(i).type == R.layout.list_row_item_person) {
                    if (items.get(i).person.usernamePinyin != null &&
                      items.get(i).person.usernamePinyin
                        .compareToIgnoreCase(data.usernamePinyin) > 0) {
                        items.add(i, new FriendListItem(R.layout.list_row_item_person, data, null));
                        notifyItemInserted(i);
                        return;
                    }
                    // If no later name sorts after it, the person is appended once the loop
                    // reaches the last row.
                    if (i == items.size() - 1) {
                        items.add(new FriendListItem(R.layout.list_row_item_person, data, null));
                        notifyItemInserted(i + 1);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public Class<RemarkProtos.Person> getModelClass() {
        return RemarkProtos.Person.class;
    }

    /**
     * Hides the badge for zero or negative counts and caps the text, so 150 shows as "99+".
     */
    public void setUnreadCount(int count) {
        if (countView != null) {
            if (count > 0) {
                countView.setVisibility(View.VISIBLE);
                if (count > 99) {
                    countView.setText(String.valueOf("99+"));
                } else {
                    countView.setText(String.valueOf(count));
                }
            } else {
                countView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
