/*
 * Builds a flat list of letter headers and people for a multi-select picker. A header is an Item
 * with only a label, and a person row is an Item with a person. The two are told apart by a null
 * person, and getItemViewType returns a layout id that onCreateViewHolder inflates directly.
 * Checked state lives in the items rather than the views, so it survives recycling.
 * getSelectedPersons reads it back, and that includes people who were already joined.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.util.RemarkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-select list of people, in the order given (sorted by pinyin), under a letter row for
 * each initial. People already in the group start checked; unless joined people are selectable
 * they stay checked.
 */
public class PersonPickAdapter extends RecyclerView.Adapter<ChatListItemHolder> {
    private final Context context;
    private final List<Item> items = new ArrayList<>();
    /**
     * True by default, so joined people can be unchecked until setJoinedSelectable(false) locks
     * them.
     */
    private boolean joinedSelectable = true;

    private static class Item {
        String label;
        Person person;
        boolean joined;
        boolean checked;
    }

    /**
     * A header is added whenever a person's initial differs from the previous person's, so each
     * letter appears once only if the input is sorted. Unsorted input Bo, An, Bai gives B, Bo, A,
     * An, B, Bai.
     */
    public PersonPickAdapter(List<Person> persons, Context context, ArrayList<Person> alreadyJoined) {
        this.context = context;
        String lastLabel = null;
        for (Person person : persons) {
            // A missing or empty pinyin goes under #; otherwise the header is the first character,
            // upper-cased.
            String label = person.usernamePinyin == null || person.usernamePinyin.isEmpty()
                    ? "#" : person.usernamePinyin.substring(0, 1).toUpperCase();
            if (!label.equals(lastLabel)) {
                Item labelItem = new Item();
                labelItem.label = label;
                items.add(labelItem);
                lastLabel = label;
            }
            Item item = new Item();
            item.person = person;
            // Matched by id, so a joined person given as a different object still counts; every
            // joined person starts checked.
            if (alreadyJoined != null) {
                for (Person joined : alreadyJoined) {
                    if (joined.id == person.id) {
                        item.joined = true;
                        item.checked = true;
                    }
                }
            }
            items.add(item);
        }
    }

    public void setJoinedSelectable(boolean joinedSelectable) {
        this.joinedSelectable = joinedSelectable;
        // Every row is redrawn, because the enabled state of any joined row may change.
        notifyDataSetChanged();
    }

    public ArrayList<Person> getSelectedPersons() {
        ArrayList<Person> selected = new ArrayList<>();
        for (Item item : items) {
            if (item.checked) {
                selected.add(item.person);
            }
        }
        return selected;
    }

    @Override
    public ChatListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatListItemHolder(LayoutInflater.from(context).inflate(viewType, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(ChatListItemHolder holder, int position) {
        final Item item = items.get(position);
        if (item.person == null) {
            ((android.widget.TextView) holder.itemView.findViewById(R.id.label)).setText(item.label);
            return;
        }
        holder.getAvatar().setImageURI(Uri.parse(item.person.profilePhoto + "!150webp"));
        holder.getTitleView().setText(RemarkUtils.getDisplayName(item.person));
        // Locked only when the person is joined and joined people are not selectable. The row
        // keeps its checked state, but neither the box nor the row can be used.
        boolean locked = item.joined && !joinedSelectable;
        // The old listener is removed before setChecked; otherwise restoring a recycled box would
        // write into the item that holder showed last.
        holder.getCheckBox().setOnCheckedChangeListener(null);
        holder.getCheckBox().setChecked(item.checked);
        holder.getCheckBox().setEnabled(!locked);
        holder.itemView.setEnabled(!locked);
        holder.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.checked = isChecked;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).person == null ? R.layout.label_item : R.layout.picker_friend_item;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
