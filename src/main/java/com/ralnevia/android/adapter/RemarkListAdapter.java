/*
 * Binds a list of wrapped items to a RecyclerView: a profile header (a person or a thing), remark
 * rows showing a picture or a video surface, and an empty placeholder row. The item list is the
 * caller's own list, edited in place both by the public methods and by three model listeners that
 * the constructor registers with ModelBroadcaster; unregisterListeners removes them again. After
 * structural changes to remark rows, refreshPhotoUris rebuilds the photo URI list kept beside the
 * items. When fragmentType is 0, a remark row at position 1 is bound as an enlarged row, which
 * onPanelStateChanged later scales and whose media it starts or stops.
 */
package com.ralnevia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.URLUtil;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ralnevia.android.R;
import com.ralnevia.android.post.RemarkPostService;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.api.ModelListener;
import com.ralnevia.android.message.payload.PushSeen;
import com.ralnevia.android.meta.ListItemWrapper;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.android.ParcelableMessageNano;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is itself the listener for RemarkPB events. getItemViewType returns each wrapper's
 * layout resource id, which onCreateViewHolder inflates directly, so view types and layouts are
 * one and the same.
 */
public class RemarkListAdapter extends RecyclerView.Adapter<RemarkViewHolder> implements ModelListener<RemarkProtos.RemarkPB> {

    private static final String TAG = RemarkListAdapter.class.getSimpleName();

    private Context context;
    private List<ListItemWrapper> wrappers;
    /**
     * Header avatar decode size in pixels: the profile photo dimension minus the header padding on
     * both sides, e.g. 60 - 2 * 4 = 52.
     */
    private int avatarSize;
    /**
     * Screen size used as the decode limit for remark pictures; the constructor replaces it with
     * the real display size when it can.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * 0 turns on the header badge and the enlarged row at position 1; any other value binds every
     * row plainly.
     */
    private int fragmentType;
    /**
     * Horizontal scale of the enlarged row while the panel is collapsed: one minus twice the
     * empty-view margin over the screen width, e.g. 1 - 2 * 24 / 1080 ≈ 0.956.
     */
    private float peekRatio;
    /**
     * Picture URIs of the remark rows in list order, each with the "!1080webp" suffix; rebuilt
     * from scratch by refreshPhotoUris and handed out as the same list object.
     */
    private List<Uri> photoUris = new ArrayList<>();
    /**
     * Holder bound to the enlarged row, or null; cleared when that holder is rebound as an
     * ordinary row.
     */
    private RemarkViewHolder expandedHolder;
    /**
     * Last holder bound at each adapter position; entries are only overwritten, so a stored holder
     * may since have been rebound to another position.
     */
    private SparseArray<RemarkViewHolder> holders = new SparseArray<>();

    /**
     * Names RemarkPB as the model type this adapter is registered for; the matching events arrive
     * in onUpdate, onDelete and onCreate near the end of the class.
     */
    @Override
    public Class<RemarkProtos.RemarkPB> getModelClass() {
        return RemarkProtos.RemarkPB.class;
    }

    /**
     * Follows the local post records of remarks being sent, matching rows by post id rather than
     * by remark id.
     */
    private ModelListener<RemarkPostInfo> remarkListener = new ModelListener<RemarkPostInfo>() {

        @Override
        public Class<RemarkPostInfo> getModelClass() {
            return RemarkPostInfo.class;
        }

        @Override
        public void onUpdate(RemarkPostInfo data) {
            // Only rows that carry post info can match; the first row with the same post id is the
            // one changed.
            if (data != null && wrappers != null) {
                int size = wrappers.size();
                for (int i = 0; i < size; i++) {
                    if (wrappers.get(i).remarkPostInfo != null && wrappers.get(i).remarkPostInfo.getPostId().equals(data.getPostId())) {
                        // Both the post info and the row's shown data are replaced, so a rebind
                        // reads the new status as well as the new remark content.
                        wrappers.get(i).remarkPostInfo = data;
                        wrappers.get(i).setData((ParcelableMessageNano) data.getRemark());
                        // The wrapper takes the new data and is redrawn for every status.
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        @Override
        public void onDelete(RemarkPostInfo data) {
            // Removes the first row with the same post id and notifies just that position.
            if (data != null && wrappers != null) {
                int size = wrappers.size();
                for (int i = 0; i < size; i++) {
                    if (wrappers.get(i).remarkPostInfo != null && wrappers.get(i).remarkPostInfo.getPostId().equals(data.getPostId())) {
                        wrappers.remove(i);
                        notifyItemRemoved(i);
                        break;
                    }
                }
            }
        }

        @Override
        public void onCreate(RemarkPostInfo data) {
            if (data != null && wrappers != null) {
                Logger.debug(TAG, "onCreate " + data.getPostId());
                // A list holding only the empty placeholder loses it first, so the new post
                // becomes the only row rather than sitting above the placeholder.
                if (wrappers.size() == 1 && wrappers.get(0).getViewType() == R.layout.view_list_empty) {
                    wrappers.clear();
                    notifyItemRemoved(0);
                }
                // A new info built from the event is marked as posting before it goes to the top,
                // so the row shows posting whatever status the event carried.
                RemarkPostInfo remarkPostInfo = new RemarkPostInfo(data);
                remarkPostInfo.setStatus(RemarkPostStatus.REMARK_POST_STATUS_POSTING);
                wrappers.add(0, ListItemWrapper.ofPostInfo(remarkPostInfo));
                notifyItemInserted(0);
            }
        }
    };

    /**
     * Records viewers of a remark from seen-push events by appending the person's id to the
     * remark's comma-separated viewerIdList.
     */
    private ModelListener<PushSeen> pushSeenListener = new ModelListener<PushSeen>() {

        @Override
        public Class<PushSeen> getModelClass() {
            return PushSeen.class;
        }

        @Override
        public void onUpdate(PushSeen data) {
            if (data != null && wrappers != null) {
                if (data.getPerson() != null) {
                    for (ListItemWrapper remarkWrapper : wrappers) {
                        // Only remark rows are searched, and the loop stops at the first remark
                        // with the pushed remark id.
                        if (remarkWrapper.getViewType() == R.layout.remark_list_live_people_item && remarkWrapper.getData() instanceof RemarkProtos.RemarkPB) {
                            RemarkProtos.RemarkPB remarkPB = (RemarkProtos.RemarkPB) remarkWrapper.getData();
                            if (remarkPB.id.equals(data.getRemark())) {
                                // The first viewer sets the list to the bare id and later ones
                                // append with a comma: 42, then "42,57". A repeated event for the
                                // same person appends the id again, and no notify call follows, so
                                // a bound row shows the change only when rebound.
                                if (remarkPB.viewerIdList == null) {
                                    remarkPB.viewerIdList = String.valueOf(data.getPerson().id);
                                } else {
                                    remarkPB.viewerIdList = remarkPB.viewerIdList + "," + data.getPerson().id;
                                }
                                Logger.debug(TAG, "receive seen by " + data.getPerson().id);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Seen events are handled only as updates; delete and create are ignored.
        @Override
        public void onDelete(PushSeen data) {

        }

        @Override
        public void onCreate(PushSeen data) {

        }
    };

    /**
     * Order matters: screen metrics and peekRatio are computed before any bind can use them, the
     * listeners are registered, and only then are the photo URIs built and the placeholder added
     * to an empty list. wrappers is kept by reference, so the caller's list is the one edited.
     */
    public RemarkListAdapter(Context context, List<ListItemWrapper> wrappers, int fragmentType) {
        this.context = context;
        this.wrappers = wrappers;
        this.avatarSize = context.getResources().getDimensionPixelSize(R.dimen.remark_person_info_profile_photo_size)
                - context.getResources().getDimensionPixelSize(R.dimen.remark_person_header_padding) * 2;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // On KitKat and later an activity's display gives getRealMetrics, the full panel size
        // including system bars, which the resource metrics may leave out; any other context keeps
        // the resource values.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
        this.fragmentType = fragmentType;
        // Divides by the resource width, not by the real width measured above.
        this.peekRatio = 1f - (context.getResources().getDimensionPixelSize(R.dimen.remark_main_empty_view_margin) * 2.f / context.getResources().getDisplayMetrics().widthPixels);
        // Three registrations: this adapter for RemarkPB, pushSeenListener and remarkListener;
        // unregisterListeners removes the same three.
        ModelBroadcaster.getInstance(context).register(this);
        ModelBroadcaster.getInstance(context).register(pushSeenListener);
        ModelBroadcaster.getInstance(context).register(remarkListener);
        refreshPhotoUris();
        addEmptyPlaceholder();
    }

    /**
     * Adds the placeholder only to an empty list, never beside other rows, and sends a local
     * broadcast so other components can react to the list becoming empty.
     */
    private void addEmptyPlaceholder() {
        if (wrappers != null && wrappers.size() == 0) {
            wrappers.add(ListItemWrapper.ofEmpty());
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.ralnevia.android.local.empty.remark.list"));
            notifyItemInserted(0);
        }
    }

    /**
     * Rebuilds photoUris from scratch on each call, so it has to follow every add or remove of
     * remark rows; synchronized on the adapter so two rebuilds cannot interleave. Every remark
     * row's data is cast to RemarkPB without a type check, and a picture "p" becomes "p!1080webp".
     */
    private synchronized void refreshPhotoUris() {
        if (wrappers != null) {
            photoUris.clear();
            for (ListItemWrapper remarkWrapper : wrappers) {
                if (remarkWrapper.getViewType() == R.layout.remark_list_live_people_item) {
                    photoUris.add(Uri.parse(((RemarkProtos.RemarkPB) remarkWrapper.getData()).picture + "!1080webp"));
                }
            }
        }
    }

    /**
     * Swaps in the new remark for the first row with the same id. No notify call follows and
     * photoUris is not rebuilt, so the bound view and a changed picture show up only later.
     */
    private void replaceRemark(RemarkProtos.RemarkPB data) {
        if (wrappers != null && data != null) {
            int size = wrappers.size();
            for (int i = 0; i < size; i++) {
                if (wrappers.get(i).getData() != null
                        && wrappers.get(i).getData() instanceof RemarkProtos.RemarkPB
                        && ((RemarkProtos.RemarkPB) wrappers.get(i).getData()).id.equals(data.id)) {
                    wrappers.get(i).setData((ParcelableMessageNano) data);
                    break;
                }
            }
        }
    }

    /**
     * Only remark rows are compared, their data cast to RemarkPB; the first match is removed
     * through removeRemarkAt, which also restores the placeholder. photoUris is rebuilt even when
     * nothing matched.
     */
    private void removeRemark(RemarkProtos.RemarkPB remarkPB) {
        if (remarkPB != null && wrappers != null) {
            for (int i = 0; i < wrappers.size(); i++) {
                if (wrappers.get(i).getViewType() == R.layout.remark_list_live_people_item
                        && ((RemarkProtos.RemarkPB) wrappers.get(i).getData()).id.equals(remarkPB.id)) {
                    removeRemarkAt(i);
                    break;
                }
            }
            refreshPhotoUris();
        }
    }

    /**
     * Removes one row, then rebuilds photoUris and puts the placeholder back if that was the last
     * row. Only the upper bound is checked, so index must not be negative.
     */
    private void removeRemarkAt(int index) {
        if (wrappers != null && wrappers.size() > index) {
            wrappers.remove(index);
            notifyItemRemoved(index);
            refreshPhotoUris();
            addEmptyPlaceholder();
        }
    }

    /**
     * viewType is the layout resource id from getItemViewType, inflated without attaching, since
     * RecyclerView attaches the view itself.
     */
    @Override
    public RemarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        RemarkViewHolder remarkViewHolder =  new RemarkViewHolder(view, viewType);
        return remarkViewHolder;
    }

    /**
     * Every bind is stored in holders first; then header rows and remark rows with RemarkPB data
     * get their own set-up, and any other row only gets its wrapper.
     */
    @Override
    public void onBindViewHolder(RemarkViewHolder holder, int position) {
        holder.setRemarkWrapper(wrappers.get(position));
        holders.put(position, holder);

        if (wrappers.get(position).getViewType() == R.layout.remark_main_person_info_header) {
            if (holder.getRemarkWrapper().getData() instanceof RemarkProtos.Person) {

                RemarkProtos.Person person = (RemarkProtos.Person) holder.getRemarkWrapper().getData();
                String profilePhotoUrl;
                // Remote photo URLs get the "!150webp" suffix appended; any other string, such as
                // a local path, is parsed as it is.
                if (URLUtil.isHttpUrl(person.profilePhoto) || URLUtil.isHttpsUrl(person.profilePhoto)) {
                    profilePhotoUrl = person.profilePhoto + "!150webp";
                } else {
                    profilePhotoUrl = person.profilePhoto;
                }

                // The decoded image is resized to the square avatarSize.
                holder.getAvatarView().setController(Fresco
                        .newDraweeControllerBuilder()
                        .setImageRequest(ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(profilePhotoUrl))
                                .setResizeOptions(new ResizeOptions(avatarSize, avatarSize))
                                .build())
                        .build());

                // A blank or whitespace-only nickname falls through to a hint chosen by whether
                // this is the signed-in user.
                if (person.nickname != null && !TextUtils.isEmpty(person.nickname.trim())) {
                    holder.getCommentInput().setText(person.nickname);
                } else {
                    if (UserSession.isCurrentUser(person)) {
                        holder.getCommentInput().setHint(R.string.profile_nickname_hint_myself);
                    } else {
                        holder.getCommentInput().setHint(R.string.profile_nickname_hint_anonymous);
                    }
                }
                holder.getNameView().setText(String.format(context.getString(R.string.remark_person_header_name), person.username));

                // On the user's own header the input stays enabled and clickable but cannot take
                // focus, so it reacts to taps without opening the keyboard, and the clip image is
                // shown; on anyone else's header it is fully disabled.
                if (person.id == UserSession.userId) {
                    holder.getCommentInput().setFocusable(false);
                    holder.getCommentInput().setFocusableInTouchMode(false);
                    holder.getCommentInput().setEnabled(true);
                    holder.getCommentInput().setClickable(true);
                    holder.getClipImageView().setVisibility(View.VISIBLE);
                } else {
                    holder.getCommentInput().setFocusableInTouchMode(false);
                    holder.getCommentInput().setFocusable(false);
                    holder.getCommentInput().setEnabled(false);
                    holder.getCommentInput().setClickable(false);
                    holder.getClipImageView().setVisibility(View.GONE);
                }

                if (UserSession.isCurrentUser(person)) {
                    holder.getFavoriteButton().setVisibility(View.VISIBLE);
                } else {
                    holder.getFavoriteButton().setVisibility(View.INVISIBLE);
                }

                // In fragmentType 0 with at least one more row, the header shows the badge and the
                // picture of the row after it. With the header at position 0, getItemCount() > 1
                // is what makes position + 1 exist.
                if (getItemCount() > 1 && fragmentType == 0) {
                    holder.getBadgeView().setVisibility(View.VISIBLE);
                    MessageNano data = wrappers.get(position + 1).getData();
                    if (data != null && data instanceof RemarkProtos.RemarkPB) {
                        // Focus y is half the bar height over the screen height, e.g. 200 / 2 /
                        // 1920 ≈ 0.052, so cropping keeps the top of the picture, centred
                        // horizontally.
                        float focusCropRatio = (float) (context.getResources().getDimensionPixelSize(R.dimen.remark_main_empty_view_height) / 2.0 / context.getResources().getDisplayMetrics().heightPixels);
                        holder.getPhotoView().getHierarchy().setActualImageFocusPoint(new PointF(.5f, focusCropRatio));
                        holder.getPhotoView().setImageURI(Uri.parse(((RemarkProtos.RemarkPB) data).picture + "!1080webp"));
                    }

                    ViewGroup.LayoutParams lp = holder.getItemView().getLayoutParams();
                    int barHeight = context.getResources().getDimensionPixelSize(R.dimen.remark_main_empty_view_height);
                    // The header fills the screen less the bar, e.g. 1920 - 200 = 1720 pixels.
                    lp.height = context.getResources().getDisplayMetrics().heightPixels - barHeight;
                    holder.getItemView().setLayoutParams(lp);
                } else {
                    // Otherwise the time view holds the swipe-up counter in 12sp white at about
                    // 30% alpha (0x4d of 0xff), lifted 48dp from the bottom, and the badge and
                    // photo are removed from the layout.
                    holder.getTimeView().setText(String.format(context.getResources().getString(R.string.remark_swipe_up_public_counter), RemarkUtils.getDisplayName(person)));
                    holder.getTimeView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                    holder.getTimeView().setTextColor(Color.parseColor("#4dffffff"));
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.getTimeView().getLayoutParams();
                    lp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
                    holder.getTimeView().setLayoutParams(lp);
                    holder.getBadgeView().setVisibility(View.GONE);
                    holder.getPhotoView().setVisibility(View.GONE);
                }
            } else if (holder.getRemarkWrapper().getData() instanceof RemarkProtos.ThingPB) {
                RemarkProtos.ThingPB thingPB = (RemarkProtos.ThingPB) holder.getRemarkWrapper().getData();
                if (getItemCount() > 1 && wrappers.get(1).getData() instanceof RemarkProtos.RemarkPB) {
                    RemarkProtos.RemarkPB remarkPB = (RemarkProtos.RemarkPB) wrappers.get(1).getData();
                    holder.getAvatarView().setController(Fresco
                            .newDraweeControllerBuilder()
                            .setImageRequest(ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse(remarkPB.picture + "!144webp"))
                                    .build())
                            .build());
                }
                holder.getCommentInput().setText(thingPB.name);
                holder.getCommentInput().setFocusableInTouchMode(false);
                holder.getCommentInput().setFocusable(false);
                holder.getCommentInput().setEnabled(false);
                holder.getCommentInput().setClickable(false);
                holder.getNameView().setVisibility(View.INVISIBLE);
            }
        } else if (wrappers.get(position).getViewType() == R.layout.remark_list_live_people_item && wrappers.get(position).getData() instanceof RemarkProtos.RemarkPB) {
            int tempScreenWidth = screenWidth;
            int tempScreenHeight = screenHeight;
            // Without a hardware menu key, size the item to 16:9 instead of the full screen height
            if (!ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(context))) {
                // For a 1080-pixel width this gives 1080 * 16 / 9 = 1920.
                tempScreenHeight = (int) Math.round(tempScreenWidth * (double) (16.f / 9.f));
            }
            Logger.debug(TAG, "width and height " + tempScreenWidth + " " + tempScreenHeight);
            RemarkProtos.RemarkPB remarkPB = (RemarkProtos.RemarkPB) wrappers.get(position).getData();

            boolean useResizeOption = true;
            // The enlarged row is marked to load video, made taller than the screen by the bar
            // height (e.g. 1920 + 200 = 2120), scaled to peekRatio, given the speaker background
            // and remembered as expandedHolder for onPanelStateChanged. Its picture is decoded at
            // full size.
            if (position == 1 && fragmentType == 0) {
                holder.setShouldLoadVideo(true);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.getItemView().getLayoutParams();
                lp.height = context.getResources().getDisplayMetrics().heightPixels + context.getResources().getDimensionPixelSize(R.dimen.remark_main_empty_view_height);
                holder.getItemView().setLayoutParams(lp);
                com.nineoldandroids.view.ViewHelper.setScaleX(holder.getItemView(), peekRatio);
                holder.getItemView().setBackgroundResource(R.drawable.img_remark_speaker_bg);
                useResizeOption = false;
                expandedHolder = holder;
            } else if (holder.isShouldLoadVideo()) {
                // A holder that showed position 1 gets the layout's own size, scale and background
                // back, and is no longer the expanded one.
                holder.setShouldLoadVideo(false);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.getItemView().getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.getItemView().setLayoutParams(lp);
                com.nineoldandroids.view.ViewHelper.setScaleX(holder.getItemView(), 1f);
                holder.getItemView().setBackgroundColor(Color.BLACK);
                if (expandedHolder == holder) {
                    expandedHolder = null;
                }
            }

            ViewCompat.setLayerType(holder.getCoverImage(), ViewCompat.LAYER_TYPE_HARDWARE, null);
            // Picks a URI: remote URLs get "!1080webp", absolute paths become file URIs, any other
            // non-empty string is parsed raw, and null or empty leaves no URI and so no image
            // request.
            Uri imageUri = null;
            if (URLUtil.isHttpUrl(remarkPB.picture) || URLUtil.isHttpsUrl(remarkPB.picture)) {
                imageUri = Uri.parse(remarkPB.picture + "!1080webp");
            } else if (remarkPB.picture != null && remarkPB.picture.startsWith(File.separator)) {
                imageUri = Uri.fromFile(new File(remarkPB.picture));
            }
            else if (remarkPB.picture != null && !TextUtils.isEmpty(remarkPB.picture)) {
                imageUri = Uri.parse(remarkPB.picture);
            }
            // The bitmap held by a post in progress takes precedence over any URI.
            if (wrappers.get(position).remarkPostInfo != null && wrappers.get(position).remarkPostInfo.getBitmap() != null) {
                holder.getCoverImage().setImageBitmap(wrappers.get(position).remarkPostInfo.getBitmap());
            } else if (imageUri != null) {
                // Ordinary rows decode at most at screen size; the enlarged row decodes at full
                // size.
                if (useResizeOption) {
                    holder.getCoverImage().setController(Fresco
                            .newDraweeControllerBuilder()
                            .setImageRequest(ImageRequestBuilder
                                    .newBuilderWithSource(imageUri)
                                    .setResizeOptions(new ResizeOptions(screenWidth, screenHeight))
                                    .build())
                            .build());

                } else {
                    holder.getCoverImage().setController(Fresco
                            .newDraweeControllerBuilder()
                            .setImageRequest(ImageRequestBuilder
                                    .newBuilderWithSource(imageUri)
                                    .build())
                            .build());
                }
            }

            // Type 1 remarks are played in the texture or surface view
            if (remarkPB.type == RemarkProtos.REMARK_VIDEO) {
                // The enlarged video row keeps its own size and only shows its video view;
                // TextureView needs API 14, so older devices fall back to the SurfaceView.
                if (position == 1 && fragmentType == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        holder.getTextureView().setVisibility(View.VISIBLE);
                    } else {
                        holder.getSurfaceView().setVisibility(View.VISIBLE);
                    }
                } else {
                    // Other video rows, and their video view, are sized to the width and the
                    // height computed above.
                    ViewGroup.LayoutParams lp = holder.getItemView().getLayoutParams();
                    lp.width = tempScreenWidth;
                    lp.height = tempScreenHeight;
                    holder.getItemView().setLayoutParams(lp);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        ViewGroup.LayoutParams layoutParams = holder.getTextureView().getLayoutParams();
                        layoutParams.width = tempScreenWidth;
                        layoutParams.height = tempScreenHeight;
                        holder.getTextureView().setLayoutParams(layoutParams);
                        holder.getTextureView().setVisibility(View.VISIBLE);
                    } else {
                        ViewGroup.LayoutParams layoutParams = holder.getSurfaceView().getLayoutParams();
                        layoutParams.width = tempScreenWidth;
                        layoutParams.height = tempScreenHeight;
                        holder.getSurfaceView().setLayoutParams(layoutParams);
                        holder.getSurfaceView().setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Picture rows hide the video view with INVISIBLE, which keeps its layout space,
                // and show the cover image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    holder.getTextureView().setVisibility(View.INVISIBLE);
                } else {
                    holder.getSurfaceView().setVisibility(View.INVISIBLE);
                }
                holder.getCoverImage().setVisibility(View.VISIBLE);
            }

            holder.getEditModeLayout().getMessageTextView().setText(remarkPB.message);
            // Only a failed post shows the retry frame. A title tap sends the info back to
            // RemarkPostService with the resend action; the action button deletes the stored
            // record and broadcasts the delete, and remarkListener.onDelete is the handler here
            // that removes rows by post id.
            if (wrappers.get(position).remarkPostInfo != null) {
                RemarkPostInfo remarkPostInfo = wrappers.get(position).remarkPostInfo;
                if (remarkPostInfo.getStatus() == RemarkPostStatus.REMARK_POST_STATUS_FAILED) {
                    holder.getFrameLayout().setVisibility(View.VISIBLE);
                    // Each bind replaces both click listeners, so they act on the info of the row
                    // currently bound.
                    holder.getTitleView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent postIntent = new Intent(v.getContext(), RemarkPostService.class);
                            postIntent.putExtra("msg_send_remark_bundle_data", remarkPostInfo);
                            postIntent.setAction("action.remark.post.resend");
                            v.getContext().startService(postIntent);
                        }
                    });
                    holder.getActionButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RemarkDbHelper.deletePostInfo(v.getContext(), remarkPostInfo);
                            ModelBroadcaster.sendDelete(v.getContext(), remarkPostInfo);
                        }
                    });
                } else {
                    // Posts in any other status, such as posting, hide the retry frame.
                    holder.getFrameLayout().setVisibility(View.GONE);
                }
            } else {
                holder.getFrameLayout().setVisibility(View.GONE);
            }

        }
    }

    /**
     * Counts every row, header and placeholder included.
     */
    @Override
    public int getItemCount() {
        return wrappers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return wrappers.get(position).getViewType();
    }

    /**
     * Returns null instead of throwing for a negative or out-of-range position.
     */
    public ListItemWrapper getWrapper(int position) {
        if (wrappers != null && position >= 0 && wrappers.size() > position) {
            return wrappers.get(position);
        }
        return null;
    }

    /**
     * The returned list is the adapter's own, which refreshPhotoUris clears and refills in place.
     */
    public List<Uri> getPhotoUris() {
        return photoUris;
    }

    /**
     * The same array the adapter writes on every bind.
     */
    public SparseArray<RemarkViewHolder> getHolders() {
        return holders;
    }

    /**
     * Updates swap the row's data without a notify; see replaceRemark.
     */
    @Override
    public void onUpdate(RemarkProtos.RemarkPB data) {
        replaceRemark(data);
    }

    @Override
    public void onDelete(RemarkProtos.RemarkPB data) {
        removeRemark(data);
    }

    /**
     * A new remark goes just before the first remark row, after any header rows: [header, A]
     * becomes [header, new, A]. If the placeholder is met first, the list is cleared and the
     * remark becomes the only row. A list holding neither kind of row, such as a lone header, gets
     * nothing added.
     */
    @Override
    public void onCreate(RemarkProtos.RemarkPB data) {
        if (wrappers != null && data != null) {
            Logger.debug(TAG, "onCreate " + data.id + " " + data.picture);
            int itemCount = wrappers.size();
            if (itemCount > 0) {
                for (int i = 0; i < itemCount; i++) {
                    if (wrappers.get(i).getViewType() == R.layout.remark_list_live_people_item) {
                        wrappers.add(i, ListItemWrapper.ofRemark(data));
                        notifyItemInserted(i);
                        refreshPhotoUris();
                        break;
                    } else if (wrappers.get(i).getViewType() == R.layout.view_list_empty) {
                        wrappers.clear();
                        notifyItemRemoved(i);
                        wrappers.add(ListItemWrapper.ofRemark(data));
                        notifyItemInserted(0);
                        refreshPhotoUris();
                    }
                }
            } else {
                // An empty list takes the remark as its first row.
                wrappers.add(0, ListItemWrapper.ofRemark(data));
                notifyItemInserted(0);
                refreshPhotoUris();
            }
        }
    }

    /**
     * Removes the three listeners the constructor registered; until this runs, the adapter keeps
     * receiving model events.
     */
    public void unregisterListeners() {
        ModelBroadcaster.getInstance(context).unregister(this);
        ModelBroadcaster.getInstance(context).unregister(remarkListener);
        ModelBroadcaster.getInstance(context).unregister(pushSeenListener);
    }

    /**
     * Appends remarks at the end. The placeholder is dropped only when at least one remark
     * arrives, and the inserted range starts at the old size: 3 rows plus 5 remarks notifies
     * positions 3 to 7. A null list is first replaced with a new one.
     */
    public void addRemarks(RemarkProtos.RemarkPB[] remarkPBs) {
        if (remarkPBs != null) {
            if (wrappers == null) {
                wrappers = new ArrayList<>();
            }
            if (remarkPBs.length > 0 && wrappers.size() == 1 && wrappers.get(0).getViewType() == R.layout.view_list_empty) {
                wrappers.clear();
                notifyItemRemoved(0);
            }
            int oldposition = wrappers.size() - 1;
            wrappers.addAll(ListItemWrapper.wrapRemarkArray(remarkPBs));
            notifyItemRangeInserted(oldposition + 1, remarkPBs.length);
            refreshPhotoUris();
        }
    }

    /**
     * Returns null for rows without RemarkPB data or an index past the end; index must not be
     * negative.
     */
    public RemarkProtos.RemarkPB getRemarkAt(int index) {
        if (wrappers != null && index < wrappers.size() && wrappers.get(index).getData() != null
                && wrappers.get(index).getData() instanceof RemarkProtos.RemarkPB) {
            return (RemarkProtos.RemarkPB) wrappers.get(index).getData();
        }
        return null;
    }

    /**
     * Sets the photo on each person header and notifies position 0, where the header row is
     * expected to be.
     */
    public void setProfilePhoto(String profilePhoto) {
        if (wrappers != null) {
            for (ListItemWrapper wrapper : wrappers) {
                if (wrapper.getViewType() == R.layout.remark_main_person_info_header && wrapper.getData() instanceof RemarkProtos.Person) {
                    ((RemarkProtos.Person) wrapper.getData()).profilePhoto = profilePhoto;
                    notifyItemChanged(0);
                }
            }
        }
    }

    /**
     * Only the enlarged row reacts, and only in fragmentType 0. State 1 animates its scale back to
     * full width over 300 ms and loads its media; state 0 shrinks it to peekRatio and releases the
     * media; other states are ignored.
     */
    public void onPanelStateChanged(int newState) {
        if (expandedHolder != null && fragmentType == 0) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) expandedHolder.getItemView().getLayoutParams();
            if (newState == 1) {
                com.nineoldandroids.view.ViewPropertyAnimator.animate(expandedHolder.getItemView())
                        .scaleX(1.f)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300L)
                        .start();
                if (expandedHolder.isShouldLoadVideo()) {
                    Logger.debug(TAG, "should load video when settling");
                    expandedHolder.loadMedia();
                }
            } else if (newState == 0) {
                com.nineoldandroids.view.ViewPropertyAnimator.animate(expandedHolder.getItemView())
                        .scaleX(peekRatio)
                        .setDuration(300L)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
                if (expandedHolder.isShouldLoadVideo()) {
                    expandedHolder.releaseMedia();
                }
            }
        }

    }
}
