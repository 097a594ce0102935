/*
 * Backs a recipient picker list: position 0 is a feed toggle row, then one checkable row per
 * person sorted by pinyin name, then a hidden trailing row. Every checkbox change updates one
 * shared SendTo, holding the feed flag and the selected persons, and sends it synchronously as a
 * local broadcast, so receivers see the new selection before the listener returns. Rows map to
 * persons by subtracting one from the adapter position, and checked state is kept in maps keyed by
 * position so recycled rows can be restored.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ralnevia.android.R;
import com.ralnevia.android.meta.SendTo;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.util.RemarkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PersonListAdapter extends RecyclerView.Adapter<ChatListItemHolder> implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = PersonListAdapter.class.getSimpleName();
    private Context context;
    private List<Person> persons = new ArrayList<>();
    private CompoundButton lastChecked;
    /**
     * Buttons of checked person rows keyed by adapter position; binding reads only whether a key
     * is present.
     */
    private ConcurrentHashMap<Integer, CompoundButton> checkedButtons = new ConcurrentHashMap<>();
    /**
     * Selected persons keyed by adapter position, the source of the array sent in each broadcast.
     */
    private SparseArrayCompat<Person> selectedPersons = new SparseArrayCompat<>();
    /**
     * One SendTo reused for every broadcast, so the feed flag set by the feed row carries over
     * into person changes.
     */
    private SendTo sendTo = new SendTo();

    public PersonListAdapter(Context context, Person[] persons) {
        this.context = context;
        if (persons != null) {
            this.persons.addAll(Arrays.asList(persons));
        }
        // Sorting happens before the blank Person is appended, so that entry always stays last.
        Collections.sort(this.persons, new Comparator<Person>() {
            @Override
            public int compare(Person lhs, Person rhs) {
                return lhs.usernamePinyin.compareToIgnoreCase(rhs.usernamePinyin);
            }
        });
        // This blank entry backs the last adapter position, whose views are hidden; e.g. three
        // persons give a list of four and five rows: 0 feed, 1 to 3 persons, 4 blank.
        this.persons.add(new Person());
        // Sends an initial SendTo with no persons, so receivers start from an empty selection.
        broadcastSendTo();
    }

    @Override
    public ChatListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout resource id from getItemViewType, so it is inflated directly and
        // also handed to the holder.
        return new ChatListItemHolder(LayoutInflater.from(context).inflate(viewType, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(ChatListItemHolder holder, int position) {
        switch (position) {
            case 0:
                // The feed row's checkbox reports to this adapter's own onCheckedChanged, which
                // toggles the feed flag rather than a person.
                holder.getCheckBox().setOnCheckedChangeListener(this);
                break;
            default:
                // The last position holds the blank Person; its views are made invisible but still
                // take space.
                if (position == getItemCount() - 1) {
                    holder.getAvatar().setVisibility(View.INVISIBLE);
                    holder.getTitleView().setVisibility(View.INVISIBLE);
                    holder.getCheckBox().setVisibility(View.INVISIBLE);
                } else {
                    // A recycled holder may come from the hidden last row, so visibility has to be
                    // restored here.
                    holder.getAvatar().setVisibility(View.VISIBLE);
                    holder.getTitleView().setVisibility(View.VISIBLE);
                    holder.getCheckBox().setVisibility(View.VISIBLE);

                    // The photo URL gets the same suffix that RemarkActions.fetchUsers evicts from
                    // the cache, and the image is decoded at the avatar dimension in both axes.
                    holder.getAvatar().setController(Fresco.newDraweeControllerBuilder()
                            .setImageRequest(
                                    ImageRequestBuilder.newBuilderWithSource(Uri.parse(persons.get(position - 1).profilePhoto + "!150webp")).setResizeOptions(new ResizeOptions(context.getResources().getDimensionPixelSize(R.dimen.content_avatar_size), context.getResources().getDimensionPixelSize(R.dimen.content_avatar_size))).build()).build());
                    holder.getTitleView().setText(RemarkUtils.getDisplayName(persons.get(position - 1)));
                    // The listener is removed before restoring the checked state; otherwise
                    // setChecked would fire the listener left over from the row this holder last
                    // showed and change that position's selection.
                    holder.getCheckBox().setOnCheckedChangeListener(null);
                    if (checkedButtons.get(position) != null) {
                        holder.getCheckBox().setChecked(true);
                    } else {
                        holder.getCheckBox().setChecked(false);
                    }
                    holder.getCheckBox().setOnCheckedChangeListener(createCheckedListener(position));
                }
                break;
        }

    }

    @Override
    public int getItemCount() {
        return persons.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return R.layout.send_to_feed_select_row;
            default:
                return R.layout.people_select_list_row;
        }
    }

    /**
     * The captured adapter position keys both checkedButtons and selectedPersons; the person index
     * is that position minus one.
     */
    private CompoundButton.OnCheckedChangeListener createCheckedListener(final int position) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkedButtons.put(position, buttonView);
                    selectedPersons.put(position, persons.get(position - 1));
                    if (selectedPersons.size() > Integer.MAX_VALUE) {
                        buttonView.setChecked(false);
                        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("com.ralnevia.android.local.broadcast.send.to.limitation"));
                        checkedButtons.remove(position);
                        selectedPersons.delete(position);
                    }
                } else {
                    // Unchecking removes the position from both maps; removing an absent key does
                    // nothing.
                    checkedButtons.remove(position);
                    selectedPersons.delete(position);
                }

                // Every change, checked or unchecked, rebroadcasts the full selection.
                broadcastSendTo();
            }
        };
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        lastChecked = buttonView;
        if (isChecked) {
            // Only the feed flag changes here; the person selection is left as it is.
            sendTo.setFeed(true);
        } else {
            sendTo.setFeed(false);
        }

        broadcastSendTo();
    }

    private void broadcastSendTo() {
        // Rebuilt from scratch each time; SparseArrayCompat keeps keys ascending, so persons come
        // out in list order, e.g. checking position 3 and then 1 yields persons at index 0 then 2.
        Person[] persons = new Person[selectedPersons.size()];
        for (int i = 0, s = selectedPersons.size(); i < s; i++) {
            persons[i] = selectedPersons.valueAt(i);
        }
        sendTo.setPersons(persons);
        Intent intent = new Intent("com.ralnevia.android.local.broadcast.send.to.change");
        intent.putExtra("com.ralnevia.android.local.broadcast.send.to.change.extra", sendTo);
        // sendBroadcastSync runs the matching receivers on the calling thread before it returns.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }
}
