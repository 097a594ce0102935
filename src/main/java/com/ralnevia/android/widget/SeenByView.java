/*
 * Lists the users returned by getSeenByUsers for a remark, with a count header, and shows them
 * through show in a bottom sheet. init loads stored reactions from the local database and requests
 * the first page. An endless scroll listener requests further pages, using the loaded item count
 * as the offset. The first response builds the adapter and takes the server total; later pages
 * append. Reactions that arrive while the sheet is open go through addReaction, which attaches
 * each one to a listed person or adds a new person and raises the count.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevia.android.MainActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.adapter.PersonAdapter;
import com.ralnevia.android.api.RemarkRequests;
import com.ralnevia.android.api.ResultCallback;
import com.ralnevia.android.listener.ReactionListener;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SeenByView extends FrameLayout implements ReactionListener {

    /**
     * init reads remark.id, so remark must be assigned before init runs, as the (Context,
     * RemarkPB) constructor does.
     */
    private RemarkProtos.RemarkPB remark;
    /**
     * 0 until a response gives the server total; after that, only insertReaction raises it, once
     * per newly listed person.
     */
    private int seenCount;
    private TextView countText;
    private PersonAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Reactions read from the database in init; the same list is handed to the adapter, and
     * insertReaction appends to it.
     */
    private List<RemarkProtos.Reaction> reactions;

    @Override
    public void addReaction(RemarkProtos.Reaction reaction) {
        if (adapter != null) {
            insertReaction(reaction);
        }
    }

    public void insertReaction(RemarkProtos.Reaction reaction) {
        reactions.add(reaction);
        List<RemarkProtos.Person> persons = adapter.getPersons();
        int length = persons.size();
        // Matches the reaction's user against the loaded persons by id. A match gets a new array
        // with the reaction appended, and its row is replaced at the same index by the reaction's
        // user object, which now carries that array.
        for (int i = 0; i < length; i++) {
            RemarkProtos.Person person = persons.get(i);
            if (person.id == reaction.user.id) {
                RemarkProtos.Reaction newReaction = new RemarkProtos.Reaction();
                newReaction.reaction = reaction.reaction;
                RemarkProtos.Reaction[] reactions;
                if (person.reactions != null && person.reactions.length > 0) {
                    reactions = new RemarkProtos.Reaction[person.reactions.length + 1];
                    System.arraycopy(person.reactions, 0, reactions, 0, person.reactions.length);
                    reactions[person.reactions.length] = reaction;
                } else {
                    reactions = new RemarkProtos.Reaction[]{reaction};
                }
                RemarkProtos.Person newPerson = reaction.user;
                newPerson.reactions = reactions;
                adapter.updatePerson(newPerson, false, i);
                return;
            }
        }
        // A user not yet listed becomes a new row with a copy holding only the reaction value, and
        // counts as one more viewer: 5 becomes 6 in the header.
        RemarkProtos.Person newPerson = reaction.user;
        RemarkProtos.Reaction newReaction = new RemarkProtos.Reaction();
        newReaction.reaction = reaction.reaction;
        newPerson.reactions = new RemarkProtos.Reaction[]{newReaction};
        seenCount++;
        countText.setText(String.format(getContext().getString(R.string.seen_num), seenCount));
        adapter.updatePerson(newPerson, true, 0);
    }


    public SeenByView(Context context, RemarkProtos.RemarkPB remark) {
        super(context);
        // Assigned before init because init reads remark.id.
        this.remark = remark;
        init(context, null, 0);
    }

    public SeenByView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.seen_by_layout, this, true);
        countText = (TextView) findViewById(R.id.seen_count);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayout.VERTICAL);
        reactions = RemarkDbHelper.getReactions(context, remark.id);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Each further page is requested with the number of items already loaded as the offset.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadPersons(totalItemsCount);
            }
        });
        loadPersons(0);
    }

    private void loadPersons(int offset) {
        RemarkRequests.getInstance().getSeenByUsers(getContext(), remark, new ResultCallback<RemarkProtos.UserList>() {
            @Override
            public void onSuccess(RemarkProtos.UserList data) {
                super.onSuccess(data);
                // The total is taken only while the count is 0, so later pages do not overwrite
                // increments made by insertReaction.
                seenCount = seenCount == 0 ? (int) data.total : seenCount;
                if (adapter != null) {
                    adapter.addPersons(Arrays.asList(data.persons));
                } else {
                    // Copied into an ArrayList because Arrays.asList returns a fixed-size view
                    // backed by the array.
                    List<RemarkProtos.Person> persons = new ArrayList<>();
                    persons.addAll(Arrays.asList(data.persons));
                    adapter = new PersonAdapter(persons, getContext(), reactions);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setAdapter(adapter);
                }
                countText.setText(String.format(getContext().getString(R.string.seen_num), seenCount));
            }
        }, offset);
    }

    public static void show(Context context, RemarkProtos.RemarkPB remark, DialogListener dialogListener) {
        BottomSheetDialog seenByBottomSheetDialog = new BottomSheetDialog(context, R.style.TransparentBottomSheetDialogTheme);
        SeenByView seenByView = new SeenByView(context, remark);
        // When the context is the main activity, the view is registered there so that it can be
        // reached while the sheet is open.
        if (context instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) context;
            mainActivity.setSeenByView(seenByView);
        }
        seenByBottomSheetDialog.setContentView(seenByView);
        seenByBottomSheetDialog.setCancelable(true);
        // One listener object receives both the show and the dismiss events.
        if (dialogListener != null) {
            seenByBottomSheetDialog.setOnShowListener(dialogListener);
            seenByBottomSheetDialog.setOnDismissListener(dialogListener);
        }
        seenByBottomSheetDialog.show();
    }

    /**
     * Empty defaults, so callers override only the events they need.
     */
    public static abstract class DialogListener implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

        @Override
        public void onShow(DialogInterface dialog) {

        }

        @Override
        public void onDismiss(DialogInterface dialog) {

        }
    }

}
