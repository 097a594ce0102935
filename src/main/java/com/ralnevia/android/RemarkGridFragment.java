/*
 * Shows a grid of remarks read from the local remark content provider, and refreshes that store
 * from the REST API. onCreate reads an id and a type code (0 to 3) from the arguments.
 * onCreateView then builds one SQL selection, starts a CursorLoader with id 10 plus the type, and
 * sends one list request. Its success callback saves the remarks locally and restarts the loader,
 * so the grid is redrawn from the database rather than from the response. For types 2 and 3, a
 * remark picture can be passed to the hosting activity as a header image through
 * OnInteractionListener, which the activity must implement.
 */
package com.ralnevia.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ralnevia.android.adapter.PhotoCursorAdapter;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.UiUtils;
import com.ralnevia.android.widget.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Deprecated
public class RemarkGridFragment extends BaseBroadcastFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        Callback<Response> {

    private static final String TAG = RemarkGridFragment.class.getSimpleName();

    /**
     * The same key carries a user id for types 0 and 1 and a thing id for types 2 and 3.
     */
    public static final String ARG_PARAM_USER_ID = "remark_grid_arg_user_id";
    public static final String ARG_PARAM_REMARK_TYPE = "remark_grid_arg_remark_type";

    /**
     * Parsed with Long.valueOf before the request for types 0, 2 and 3, so for those types it must
     * be a numeric string.
     */
    private String userOrThingId;
    /**
     * 0 lists a user's remarks, 1 the account's own remarks, 2 a thing's remarks, and 3 a thing's
     * remarks limited to authors found in the person table. Any other value sends no request and
     * adds no selection, so the loader then queries every remark row.
     */
    private int remarkType;

    private ExpandableHeightGridView gridView;

    /**
     * Derived from the type, so each type gets its own id in the activity-wide loader manager; for
     * example, type 2 uses loader 12.
     */
    private int loaderId;
    private PhotoCursorAdapter adapter;

    private OnInteractionListener interactionListener;

    /**
     * In-memory copy of the rows of the last loaded cursor, rebuilt on each onLoadFinished.
     */
    private RemarkProtos.RemarkList remarkList = new RemarkProtos.RemarkList();
    /**
     * Maps a SQL where clause to its arguments; buildSelection adds at most one entry, and
     * onCreateLoader uses the first one it finds.
     */
    private Map<String, String[]> selections = new HashMap<String, String[]>();

    public static RemarkGridFragment newInstance(String userId, int remarkType) {
        RemarkGridFragment fragment = new RemarkGridFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_USER_ID, userId);
        args.putInt(ARG_PARAM_REMARK_TYPE, remarkType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the id stays null and the type stays 0.
        if (getArguments() != null) {
            userOrThingId = getArguments().getString(ARG_PARAM_USER_ID);
            remarkType = getArguments().getInt(ARG_PARAM_REMARK_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remark_grid, container, false);

        gridView = (ExpandableHeightGridView)view.findViewById(R.id.remark_grid);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setExpandable(true);

        loaderId = 10 + remarkType;
        adapter = new PhotoCursorAdapter(getActivity(), null);
        gridView.setAdapter(adapter);

        // Must run before initLoader, because onCreateLoader reads the selection from this map.
        buildSelection();
        // Uses the activity's loader manager, so an existing loader with the same id is reused
        // instead of recreated.
        getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);

        ApiClient remarkRestClient = ApiClient.createWithInterceptor(
                new TokenInterceptor(AccountUtils.getToken(getActivity())));
        // Each request reports back to this fragment's success or failure methods; type 3 differs
        // from type 2 only by the trailing argument 1.
        switch (remarkType) {
            case 0:
                remarkRestClient.getApi().listUserRemarks(Long.valueOf(userOrThingId), null, null, this);
                break;
            case 1:
                remarkRestClient.getApi().listSelfRemarks((Integer)null, null, (Callback) this);
                break;
            case 2:
                remarkRestClient.getApi().listThingRemarks(Long.valueOf(userOrThingId), null, null, null, this);
                break;
            case 3:
                remarkRestClient.getApi().listThingRemarks(Long.valueOf(userOrThingId), null, null, 1, this);
                break;
        }

        // For types 0 and 1 the grid is detached from its inflated parent and returned on its own,
        // so the rest of that layout is not shown.
        if (remarkType == 1 || remarkType == 0) {
            ((ViewGroup)view).removeView(gridView);
            view = gridView;
        }
        return view;
    }

    @Override
    public String getScreenName() {
        return "RemarkGrid";
    }

    private void buildSelection() {
        switch (remarkType) {
            case 0:
            case 1:
                this.selections.put("remark_author_id = ?", new String[] {userOrThingId});
                break;

            case 2:
                this.selections.put("remark_thing_id = ?", new String[] {userOrThingId});
                break;

            // Example: with person rows 4 and 9, the clause becomes "remark_thing_id = ? and
            // (remark_author_id = ? or remark_author_id = ?)" and the args become [thingId, "4",
            // "9"].
            case 3:
                StringBuilder builder = new StringBuilder();
                List<String> args = new ArrayList<String>();
                builder.append("remark_thing_id = ? and (");
                args.add(userOrThingId);
                Cursor cursor = null;
                try {
                    cursor = getActivity().getContentResolver().query(RemarkContentProvider.PersonColumns.contentUri,
                            new String[]{"_id"}, null,
                            null, null);
                    // With no person rows the clause is closed as "... and (0)" and matches no
                    // remarks.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            builder.append("remark_author_id = ?");
                            // Only the final row closes the parenthesis; every earlier row is
                            // followed by " or ".
                            if (cursor.isLast()) {
                                builder.append(")");
                            } else {
                                builder.append(" or ");
                            }
                            // Each person _id is read as an int and bound as a string argument, in
                            // the same order as its placeholder.
                            args.add(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
                        } while (cursor.moveToNext());
                    } else {
                        builder.append("0)");
                    }
                } finally {
                    // The person cursor is closed even if the query or a read throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                this.selections.put(builder.toString(), args.toArray(new String[0]));
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast if the hosting activity cannot receive header-image interactions.
            interactionListener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * load header image from rest api result here
     */
    @Override
    public void success(Response result, Response r) {
        // A response can arrive after the fragment is detached; saving and reloading both need the
        // activity, so such a response is dropped.
        if (getActivity() == null) {
            return;
        }
        // When the body yields no list, nothing is saved and no header is set, but the loader is
        // still restarted.
        RemarkProtos.RemarkList remarkList = new ProtoResponse<RemarkProtos.RemarkList>(result).parseBody(RemarkProtos.RemarkList.class);
        if (remarkList != null) {
            RemarkDbHelper.saveRemarks(getActivity(), remarkList.remarks);
        }

        if (getActivity() != null) {
            // Requeries the provider so the grid shows the rows just saved.
            getActivity().getSupportLoaderManager().restartLoader(loaderId, null, this);
        }

        if (remarkList != null && remarkList.remarks.length > 0) {
            // The first remark's picture URL, with "!144webp" appended, becomes the header;
            // openHeaderImage acts on this only for types 2 and 3.
            openHeaderImage(Uri.parse(remarkList.remarks[0].picture + "!144webp"));
        }

    }

    @Override
    public void failure(RetrofitError error) {
        // Only logs the error; the grid keeps showing whatever rows are already stored.
        error.printStackTrace();
    }

    /**
     * Packs the URI and a pager index (0 for type 3, 1 for type 2) and hands them to the listener;
     * for types 0 and 1 nothing is sent. The interaction listener must be set, which holds between
     * onAttach and onDetach.
     */
    public void openHeaderImage(Uri photoUri) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("thing_header_image_extra", photoUri);
        if (remarkType == 3) {
            bundle.putInt("thing_pager_index_extra", 0);
            interactionListener.onInteraction(photoUri, bundle, null);
        } else if (remarkType == 2) {
            bundle.putInt("thing_pager_index_extra", 1);
            interactionListener.onInteraction(photoUri, bundle, null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_remark_options)
                .setMessage(R.string.dialog_remark_options_msg)
                .setPositiveButton(R.string.dialog_action_set_as_cover, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        openHeaderImage(Uri.parse(RemarkDbHelper.getRemark(view.getContext(), view.getTag().toString()).picture + "!144webp"));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true).create();
        // The dialog is shown first, because AlertDialog creates its buttons only then and
        // getButton would give null before that.
        alertDialog.show();

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.body_text_1));

        return true;
    }

    /**
     * Deletes a remark on the server, sending the current time in seconds. The loading dialog is
     * hidden on both the success and the failure path. A non-null result is passed to
     * showErrorDialog, the remark is removed from the local database, and the loader is restarted
     * to refresh the grid.
     */
    private void postRemarkAction(final RemarkProtos.RemarkPB remark) {
        UiUtils.toggleLoadingDialog(getActivity(), true);

        ApiClient remarkRestClient = ApiClient.createWithInterceptor(
                new TokenInterceptor(UserSession.token));
        remarkRestClient.getApi().deleteRemark(remark.id, null, null,
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
                new Callback<Response>() {
                    @Override
                    public void success(Response response, Response rawResponse) {
                        handleRemoteResult(response, rawResponse);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                        UiUtils.toggleLoadingDialog(getActivity(), false);
                    }

                    public void handleRemoteResult(Response result, Response response) {
                        UiUtils.toggleLoadingDialog(getActivity(), false);
                        if (result != null) {
                            UiUtils.showErrorDialog(getActivity(), result);
                            RemarkDbHelper.deleteRemark(getActivity(), remark);
                            getActivity().getSupportLoaderManager().restartLoader(loaderId, null, RemarkGridFragment.this);
                        }
                    }

        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        Iterator<Map.Entry<String, String[]>> iter = selections.entrySet().iterator();
        if (iter.hasNext()) {
            Map.Entry<String, String[]> e = iter.next();
            selection = e.getKey();
            selectionArgs = e.getValue();
        }

        return new CursorLoader(getActivity(), RemarkContentProvider.RemarkColumns.contentUri,
                new String[]{"_id", "remark_id", "remark_message", "remark_picture", "remark_author_id",
                        "remark_thing_id", "remark_thing_name", "remark_time", "remark_expired", "remark_pinned"},
                selection, selectionArgs, "remark_time desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> objectLoader, Cursor cursor) {
        // swapCursor leaves the old cursor open, because the loader owns and closes the cursors it
        // delivers.
        adapter.swapCursor(cursor);

        List<RemarkProtos.RemarkPB> list = RemarkDbHelper.remarksFromCursor(getActivity(), cursor);
        if (list != null) {
            remarkList.remarks = list.toArray(new RemarkProtos.RemarkPB[0]);
            // total is the cursor's row count, not a server-side total.
            remarkList.total = cursor.getCount();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> objectLoader) {
        // Unlike swapCursor, changeCursor also closes the cursor it replaces.
        adapter.changeCursor(null);
    }
}
