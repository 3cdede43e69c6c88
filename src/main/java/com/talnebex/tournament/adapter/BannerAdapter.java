/*
 * Renders banner images in cards built in code, with a delete button in manage mode and a
 * tap-to-open link otherwise. While loading is set and the list is empty, the adapter reports a
 * single pulsing placeholder row instead. setLoading triggers a full rebind whenever the flag
 * changes. Holder owns the pulse animator, and both binding a real banner and recycling the view
 * stop it and restore full opacity. Ratio16x9ImageView forces each image into a 16:9 box, so card
 * heights follow the list's width.
 */
package com.talnebex.tournament.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talnebex.tournament.R;
import com.talnebex.tournament.model.Banner;
import com.talnebex.tournament.util.FancyText;
import com.talnebex.tournament.util.ImageLoader;

import java.util.List;

/** Banner items with a pulsing placeholder while banners load. */
public final class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.Holder> {

    /**
     * Called with the row's banner when its delete button is tapped; it may be null, in which case
     * the tap does nothing.
     */
    public interface DeleteAction { void delete(Banner banner); }

    private final List<Banner> items;
    /**
     * When true, rows show the delete button and skip link handling.
     */
    private final boolean manage;
    private final DeleteAction deleteAction;
    private boolean loading = false;

    public BannerAdapter(List<Banner> items, boolean manage, DeleteAction deleteAction) {
        this.items = items;
        this.manage = manage;
        this.deleteAction = deleteAction;
    }

    /**
     * Ignores calls that repeat the current value, so callers can set it freely without causing
     * redundant full rebinds.
     */
    public void setLoading(boolean loading) {
        if (this.loading == loading) return;
        this.loading = loading;
        notifyDataSetChanged();
    }

    /**
     * The placeholder appears only while loading with nothing to show; once any banner is in the
     * list, real rows replace it even if loading is still true.
     */
    private boolean showSkeleton() { return loading && items.isEmpty(); }

    @NonNull
    @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The whole card tree is built in code, and Holder keeps direct references to the image
        // and delete button, so binding needs no view lookups.
        com.google.android.material.card.MaterialCardView card =
                new com.google.android.material.card.MaterialCardView(parent.getContext());
        card.setRadius(dp(parent, 16));
        card.setCardElevation(0f);
        card.setStrokeWidth(dp(parent, 1));
        card.setStrokeColor(androidx.core.content.ContextCompat
                .getColor(parent.getContext(), R.color.banner_border));
        card.setContentPadding(0, 0, 0, 0);
        // Cards take the full width, with a 10dp gap on the right between neighbours.
        CardParams.apply(card, ViewGroup.LayoutParams.MATCH_PARENT, dp(parent, 10));

        FrameLayout frame = new FrameLayout(parent.getContext());
        ImageView image = new Ratio16x9ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundResource(R.drawable.bg_banner);
        frame.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        com.google.android.material.button.MaterialButton delete =
                new com.google.android.material.button.MaterialButton(parent.getContext());
        delete.setText("×");
        delete.setTextSize(16f);
        delete.setInsetTop(0);
        delete.setInsetBottom(0);
        delete.setMinWidth(0);
        delete.setPadding(0, 0, 0, 0);
        delete.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xCCD9241C));
        delete.setCornerRadius(dp(parent, 14));
        // A 28dp square pinned to the top-right corner with an 8dp inset.
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(dp(parent, 28), dp(parent, 28));
        lp.gravity = android.view.Gravity.END | android.view.Gravity.TOP;
        lp.setMargins(0, dp(parent, 8), dp(parent, 8), 0);
        frame.addView(delete, lp);
        card.addView(frame,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new Holder(card, image, delete);
    }

    @Override public void onBindViewHolder(@NonNull Holder h, int position) {
        // Placeholder path: it cancels any image load on this view, fills the image with a flat
        // colour, hides delete, disables clicks and starts the pulse. It then returns before
        // items.get could run on the empty list.
        if (showSkeleton()) {
            ImageLoader.clear(h.image);
            h.image.setImageDrawable(new android.graphics.drawable.ColorDrawable(0xFFDDE3EC));
            h.delete.setVisibility(android.view.View.GONE);
            h.itemView.setOnClickListener(null);
            h.itemView.setClickable(false);
            h.startPulse();
            return;
        }
        // A real banner must stop any pulse left over from when this holder showed the
        // placeholder.
        h.stopPulse();
        Banner b = items.get(position);
        h.delete.setVisibility(manage ? View.VISIBLE : View.GONE);
        ImageLoader.load(h.image, b.getImageUrl());

        // In manage mode the link is forced to empty, so taps never open anything. Otherwise the
        // URL goes through Banner.normalizeLink, and a null or empty result also means no link.
        String link = manage ? "" : Banner.normalizeLink(b.getLinkUrl());
        if (link != null && !link.isEmpty()) {
            h.itemView.setOnClickListener(v -> openLink(v.getContext(), link));
        } else {
            // Clearing the listener and the clickable flag removes a handler left behind by a
            // recycled row that had a link.
            h.itemView.setOnClickListener(null);
            h.itemView.setClickable(false);
        }

        h.delete.setOnClickListener(v -> {
            if (deleteAction != null) deleteAction.delete(b);
        });
    }

    /**
     * Starts a view intent for the link. NEW_TASK lets the start succeed from a context that is
     * not an activity. Any exception, such as no app able to handle it, shows a short toast
     * instead of crashing.
     */
    private static void openLink(android.content.Context context, String link) {
        try {
            android.content.Intent intent =
                    new android.content.Intent(android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse(link));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            FancyText.toast(context, "Unable to open this link", Toast.LENGTH_SHORT).show();
        }
    }

    /** Forces a 16:9 aspect ratio. */
    static final class Ratio16x9ImageView extends ImageView {
        Ratio16x9ImageView(android.content.Context c) { super(c); }
        /**
         * Keeps the width the parent measured and derives the height as width × 9 / 16, rounded;
         * for example, 1080px wide gives 607.5, rounded to 608px.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            int w = getMeasuredWidth();
            int h = Math.round(w * 9f / 16f);
            setMeasuredDimension(w, h);
        }
    }

    /**
     * Stops the infinite animator and resets opacity before the holder is reused, so a reused row
     * never starts faded or still animating.
     */
    @Override public void onViewRecycled(@NonNull Holder h) {
        h.stopPulse();
        super.onViewRecycled(h);
    }
    /**
     * One placeholder row while loading an empty list, otherwise one row per banner.
     */
    @Override public int getItemCount() { return showSkeleton() ? 1 : items.size(); }

    /**
     * Converts dp to pixels with the screen density, rounding to the nearest pixel; for example,
     * 16dp at density 2.75 gives 44px.
     */
    private static int dp(android.view.View v, int n) {
        return Math.round(n * v.getResources().getDisplayMetrics().density);
    }

    /**
     * Gives the card RecyclerView layout params, the type its parent list uses, with the given
     * width, wrap-content height and a right margin.
     */
    private static final class CardParams {
        static void apply(com.google.android.material.card.MaterialCardView card, int w, int rightMarginPx) {
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = rightMarginPx;
            card.setLayoutParams(lp);
        }
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final com.google.android.material.button.MaterialButton delete;
        Holder(@NonNull android.view.View v, ImageView image,
               com.google.android.material.button.MaterialButton delete) {
            super(v);
            this.image = image;
            this.delete = delete;
        }

        private android.animation.ObjectAnimator pulse;

        /** 45–100% opacity loop. */
        void startPulse() {
            // The guard makes repeat calls harmless, so rebinding a placeholder does not stack a
            // second animator.
            if (pulse != null) return;
            pulse = android.animation.ObjectAnimator.ofFloat(itemView, android.view.View.ALPHA, 1f, .45f);
            // Each leg takes 700ms, and REVERSE with INFINITE repeat fades down and back up until
            // stopPulse cancels it.
            pulse.setDuration(700);
            pulse.setRepeatMode(android.animation.ValueAnimator.REVERSE);
            pulse.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            pulse.start();
        }

        void stopPulse() {
            if (pulse != null) {
                pulse.cancel();
                pulse = null;
            }
            // Alpha is reset every time because cancel leaves the view at whatever opacity the
            // animation had reached.
            itemView.setAlpha(1f);
        }
    }
}
