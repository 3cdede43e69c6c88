/*
 * Shows each game mode as an image-only tile that reports taps and long presses to optional
 * callbacks. The list is read by reference, so the caller must notify the adapter after changing
 * it. Holder resolves the image view once per inflated row.
 */
package com.talnebex.tournament.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talnebex.tournament.R;
import com.talnebex.tournament.model.GameMode;
import com.talnebex.tournament.util.ImageLoader;

import java.util.List;

public class CategoryImageAdapter extends RecyclerView.Adapter<CategoryImageAdapter.Holder> {

    /**
     * Used for both the tap and the long-press callback; either one may be null.
     */
    public interface OnModeClick { void onClick(GameMode mode); }

    private final List<GameMode> items;
    private final OnModeClick clickListener;
    private final OnModeClick longClickListener;

    public CategoryImageAdapter(List<GameMode> items, OnModeClick clickListener,
                                 OnModeClick longClickListener) {
        this.items = items;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @NonNull @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        GameMode mode = items.get(position);
        ImageLoader.load(holder.image, mode.getImageUrl());

        // Listeners are replaced on every bind, so a recycled tile always reports its current
        // mode.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick(mode);
        });
        // With no long-press callback it returns false, leaving the event unconsumed; otherwise
        // the callback runs and the press is consumed.
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener == null) return false;
            longClickListener.onClick(mode);
            return true;
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        Holder(@NonNull View view) {
            super(view);
            image = view.findViewById(R.id.category_image);
        }
    }
}
