/*
 * Shows a list of Person protos as seen_by_item rows: avatar, display name, and that person's
 * reactions joined by spaces. Before a person enters the list, joinReactions merges the person's
 * own reactions with the matching ones from the reactions list given at construction, then writes
 * the merged array back onto the person. The persons list is the caller's own, held and changed in
 * place, so getPersons returns that same list. Each change made here is followed by the matching
 * notify call.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the seen-by list: who saw the remark, with the reactions each left. The reactions known
 * beforehand (stored ones) are joined to their persons as the persons arrive.
 */
public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.ViewHolder> {

    private final List<RemarkProtos.Person> persons;
    private final List<RemarkProtos.Reaction> reactions;
    private final LayoutInflater inflater;

    /**
     * The starting persons are joined here, so rows bound later already carry their stored
     * reactions; addPersons and updatePerson add to and set this same list, so it must be mutable.
     */
    public PersonAdapter(List<RemarkProtos.Person> persons, Context context, List<RemarkProtos.Reaction> reactions) {
        this.persons = persons;
        this.reactions = reactions;
        this.inflater = LayoutInflater.from(context);
        for (RemarkProtos.Person person : persons) {
            joinReactions(person);
        }
    }

    public List<RemarkProtos.Person> getPersons() {
        return persons;
    }

    public void addPersons(List<RemarkProtos.Person> more) {
        // Taken before adding, so with 3 persons and 2 more the notified range is positions 3 and
        // 4.
        int start = persons.size();
        for (RemarkProtos.Person person : more) {
            joinReactions(person);
            persons.add(person);
        }
        notifyItemRangeInserted(start, more.size());
    }

    /**
     * Puts the person in at the position (insert) or in place of the one there.
     */
    public void updatePerson(RemarkProtos.Person person, boolean insert, int position) {
        if (insert) {
            persons.add(position, person);
            notifyItemInserted(position);
        } else {
            persons.set(position, person);
            notifyItemChanged(position);
        }
    }

    /**
     * Rebuilds person.reactions as its own reactions followed by the stored ones for the same user
     * id. contains compares with equals, so a stored reaction equal to one already listed is not
     * added again; own [a] and stored [a, b] give [a, b].
     */
    private void joinReactions(RemarkProtos.Person person) {
        List<RemarkProtos.Reaction> own = new ArrayList<>();
        if (person.reactions != null) {
            for (RemarkProtos.Reaction reaction : person.reactions) {
                own.add(reaction);
            }
        }
        if (reactions != null) {
            for (RemarkProtos.Reaction reaction : reactions) {
                // A stored reaction with no user is skipped, since it cannot be matched to anyone.
                if (reaction.user != null && reaction.user.id == person.id && !own.contains(reaction)) {
                    own.add(reaction);
                }
            }
        }
        person.reactions = own.toArray(new RemarkProtos.Reaction[own.size()]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.seen_by_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RemarkProtos.Person person = persons.get(position);
        holder.avatar.setImageURI(Uri.parse(person.profilePhoto + "!150webp"));
        holder.name.setText(RemarkUtils.getDisplayName(person));
        List<String> texts = new ArrayList<>();
        if (person.reactions != null) {
            for (RemarkProtos.Reaction reaction : person.reactions) {
                texts.add(reaction.reaction);
            }
        }
        holder.reactions.setText(TextUtils.join(" ", texts));
        // A person with no reactions gets no reactions line at all, rather than an empty one
        // taking space.
        holder.reactions.setVisibility(texts.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return persons.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView name;
        final TextView reactions;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.seen_by_avatar);
            name = (TextView) itemView.findViewById(R.id.seen_by_name);
            reactions = (TextView) itemView.findViewById(R.id.seen_by_reactions);
        }
    }
}
