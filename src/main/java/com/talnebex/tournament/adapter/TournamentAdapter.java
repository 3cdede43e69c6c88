/*
 * Tournament cards for match lists: title, category with the match code, start time, entry fee,
 * prize, filled slots and status, with a join (or manage) button and an optional delete button.
 * The list is kept by reference; callers change it and call notifyDataSetChanged.
 */
package com.talnebex.tournament.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talnebex.tournament.R;
import com.talnebex.tournament.model.Tournament;
import com.talnebex.tournament.util.MatchNumber;

import java.util.List;

/**
 * Binds each Tournament to an item_tournament card. The join button and the whole card both call
 * the same click callback.
 */
public class TournamentAdapter extends RecyclerView.Adapter<TournamentAdapter.Holder> {

    public interface OnTournamentClick { void onClick(Tournament tournament); }

    /**
     * The list is not copied. Changes made by the caller appear only after they notify the
     * adapter.
     */
    private final List<Tournament> items;
    private final OnTournamentClick onClick;
    /**
     * The delete callback can be set after construction. Cards check it both when bound and when
     * the delete button is tapped.
     */
    private OnTournamentClick onDelete;
    private String joinButtonText = "JOIN";
    private boolean showLiveStrip = true;

    public TournamentAdapter(List<Tournament> items, OnTournamentClick onClick) {
        this.items = items;
        this.onClick = onClick;
    }

    /**
     * The new text shows only on cards bound after this call. Cards already on screen need a
     * rebind.
     */
    public void setJoinButtonText(String text) { joinButtonText = text; }

    /** A set delete callback shows the delete button on every card. */
    public void setOnDeleteClick(OnTournamentClick onDelete) { this.onDelete = onDelete; }

    /** Whether live matches get the red "LIVE" strip. */
    public void setShowLiveStrip(boolean show) { showLiveStrip = show; }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tournament, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Tournament t = items.get(position);
        // The effective status is read once per bind and drives both the status text and the live
        // strip.
        String status = t.getEffectiveStatus();
        h.title.setText(t.getTitle() == null ? "Untitled match" : t.getTitle());
        // A null mode leaves only the match label. Otherwise the card shows "mode  •  label".
        h.mode.setText((t.getMode() == null ? "" : t.getMode() + "  •  ") + MatchNumber.label(t.getId()));
        // Each half falls back to "TBA" on its own. For example, date " " and time null give "TBA
        // TBA".
        h.time.setText(blank(t.getDate()) + "  " + blank(t.getTime()));
        h.entry.setText("Entry ₹" + t.getEntryFeeCoins());
        h.prize.setText("Prize ₹" + t.getPrizePoolCoins());
        h.slots.setText(t.getJoinedSlots() + "/" + t.getTotalSlots() + " slots");
        h.status.setText(status);
        // The strip shows only when it is enabled and the status is exactly "ONGOING". Any other
        // status hides it.
        h.liveStrip.setVisibility(showLiveStrip && "ONGOING".equals(status) ? View.VISIBLE : View.GONE);
        h.join.setText(joinButtonText);
        h.join.setOnClickListener(v -> onClick.onClick(t));
        h.itemView.setOnClickListener(v -> onClick.onClick(t));
        // Visibility is set on every bind because holders are recycled between cards.
        h.delete.setVisibility(onDelete == null ? View.GONE : View.VISIBLE);
        h.delete.setOnClickListener(v -> { if (onDelete != null) onDelete.onClick(t); });
    }

    /**
     * Returns the value trimmed, or "TBA" when it is null or only whitespace.
     */
    private static String blank(String value) {
        return value == null || value.trim().isEmpty() ? "TBA" : value.trim();
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * The views are looked up once per inflated card and then reused on every bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title, mode, time, entry, prize, slots, status, join, delete;
        final View liveStrip;

        Holder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.tournament_title);
            mode = view.findViewById(R.id.tournament_mode);
            time = view.findViewById(R.id.tournament_time_line);
            entry = view.findViewById(R.id.tournament_entry);
            prize = view.findViewById(R.id.tournament_prize);
            slots = view.findViewById(R.id.tournament_slots);
            status = view.findViewById(R.id.tournament_status);
            liveStrip = view.findViewById(R.id.tournament_live_strip);
            join = view.findViewById(R.id.button_card_join);
            delete = view.findViewById(R.id.button_card_delete);
        }
    }
}
