/*
 * Lists game modes with title, user count, online dot and image, and adds delete, edit and order
 * controls in admin mode. While loading is set and the list is empty, it shows six pulsing
 * placeholder rows. onBindViewHolder sends those rows to bindSkeleton and real rows through the
 * normal bind. Because holders move between the two, the normal bind must undo every change the
 * placeholder made. The edit callback comes later through setOnEditClick and is read only at click
 * time, so it can be set after rows are already bound.
 */
package com.talnebex.tournament.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talnebex.tournament.R;
import com.talnebex.tournament.model.GameMode;
import com.talnebex.tournament.util.ImageLoader;
import com.google.android.material.button.MaterialButton;

import java.util.List;

public class GameModeAdapter extends RecyclerView.Adapter<GameModeAdapter.Holder> {

    public interface OnModeClick { void onClick(GameMode mode); }
    public interface OnDeleteClick { void onDelete(GameMode mode); }

    /**
     * Number of placeholder rows shown while loading an empty list.
     */
    private static final int SKELETON_COUNT = 6;

    private final List<GameMode> items;
    private final boolean adminMode;
    private final OnDeleteClick deleteListener;
    private final OnModeClick clickListener;
    /**
     * Not final because it is supplied later through setOnEditClick; both the edit button and the
     * admin long press use it.
     */
    private OnModeClick editListener;
    private boolean loading = false;

    /**
     * Skips calls that change nothing. A real change triggers a full rebind, because the row count
     * switches between six and the list size.
     */
    public void setLoading(boolean loading) {
        if (this.loading == loading) return;
        this.loading = loading;
        notifyDataSetChanged();
    }

    /**
     * Placeholders show only while loading with an empty list; any loaded item replaces them.
     */
    private boolean showSkeleton() { return loading && items.isEmpty(); }

    public GameModeAdapter(List<GameMode> items, boolean adminMode,
                            OnDeleteClick deleteListener) {
        // This form has no tap callback, so tapping a row does nothing.
        this(items, adminMode, deleteListener, null);
    }

    public GameModeAdapter(List<GameMode> items, boolean adminMode,
                            OnDeleteClick deleteListener, OnModeClick clickListener) {
        this.items = items;
        this.adminMode = adminMode;
        this.deleteListener = deleteListener;
        this.clickListener = clickListener;
    }

    public void setOnEditClick(OnModeClick editListener) { this.editListener = editListener; }

    @NonNull @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_game_mode, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        if (showSkeleton()) { bindSkeleton(holder); return; }
        // Undoes placeholder state by stopping the pulse and making the status dot visible again
        // after the skeleton hid it; the text, buttons and listeners are reset below.
        holder.stopPulse();
        holder.statusDot.setVisibility(View.VISIBLE);
        GameMode mode = items.get(position);
        holder.title.setText(mode.getTitle());
        holder.users.setText(String.valueOf(mode.getTotalUsers()));

        holder.statusDot.setBackgroundResource(
                mode.isOnline() ? R.drawable.dot_status_online
                                : R.drawable.dot_status_offline);

        ImageLoader.load(holder.image, mode.getImageUrl());

        // Delete and edit appear only in admin mode, but their listeners are set either way; with
        // null callbacks, taps do nothing.
        holder.delete.setVisibility(adminMode ? View.VISIBLE : View.GONE);
        holder.delete.setOnClickListener(v -> {
            if (deleteListener != null) deleteListener.onDelete(mode);
        });

        holder.edit.setVisibility(adminMode ? View.VISIBLE : View.GONE);
        holder.edit.setOnClickListener(v -> {
            if (editListener != null) editListener.onClick(mode);
        });

        // The position view may be absent from the layout, which is why the null check is there.
        // In admin mode it shows the display order, for example #3.
        if (holder.position != null) {
            if (adminMode) {
                holder.position.setVisibility(View.VISIBLE);
                holder.position.setText("#" + mode.getDisplayOrder());
            } else {
                holder.position.setVisibility(View.GONE);
            }
        }

        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick(mode);
        });
        // A long press opens edit only in admin mode with an edit callback set; otherwise it
        // returns false and leaves the event unconsumed.
        holder.itemView.setOnLongClickListener(v -> {
            if (adminMode && editListener != null) {
                editListener.onClick(mode);
                return true;
            }
            return false;
        });
    }

    /**
     * Blanks every field a real row fills, hides the controls and removes all click handling, so a
     * placeholder cannot act on any item; then it starts the pulse.
     */
    private void bindSkeleton(@NonNull Holder holder) {
        ImageLoader.clear(holder.image);
        holder.image.setImageDrawable(new android.graphics.drawable.ColorDrawable(0xFFDDE3EC));
        holder.title.setText("");
        holder.users.setText("");
        holder.statusDot.setVisibility(View.INVISIBLE);
        holder.delete.setVisibility(View.GONE);
        holder.edit.setVisibility(View.GONE);
        if (holder.position != null) holder.position.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setClickable(false);
        holder.startPulse();
    }

    /**
     * Stops the looping animator and restores full opacity before the holder is reused.
     */
    @Override
    public void onViewRecycled(@NonNull Holder holder) {
        holder.stopPulse();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return showSkeleton() ? SKELETON_COUNT : items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        MaterialButton delete, edit;
        TextView position;
        TextView users;
        View statusDot;

        private android.animation.ObjectAnimator pulse;

        /**
         * Loops itemView opacity between full and 45%, 700ms per leg, until stopPulse runs; the
         * null check stops a second bind from starting a parallel animator.
         */
        void startPulse() {
            if (pulse != null) return;
            pulse = android.animation.ObjectAnimator.ofFloat(itemView, View.ALPHA, 1f, .45f);
            pulse.setDuration(700);
            pulse.setRepeatMode(android.animation.ValueAnimator.REVERSE);
            pulse.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            pulse.start();
        }

        /**
         * Cancelling leaves alpha partway through the fade, so opacity is reset to 1 explicitly.
         */
        void stopPulse() {
            if (pulse != null) { pulse.cancel(); pulse = null; }
            itemView.setAlpha(1f);
        }

        Holder(@NonNull View view) {
            super(view);
            image = view.findViewById(R.id.game_mode_image);
            title = view.findViewById(R.id.game_mode_title);
            delete = view.findViewById(R.id.game_mode_delete);
            edit = view.findViewById(R.id.game_mode_edit);
            position = view.findViewById(R.id.game_mode_position);
            users = view.findViewById(R.id.game_mode_users);
            statusDot = view.findViewById(R.id.game_mode_status_dot);
        }
    }
}
