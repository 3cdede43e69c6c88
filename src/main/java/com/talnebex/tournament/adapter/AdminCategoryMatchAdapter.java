/*
 * Shows each tournament as an admin list card and sends its edit, delete and view buttons to
 * callbacks the caller supplies. The adapter reads the list it is given directly, so the caller
 * must notify it after changing that list. onBindViewHolder fetches the item by position and fills
 * the views that Holder looked up once when the row was inflated. Missing game types, match types,
 * dates and times get fallback text, and the status pill's label and colours come from the
 * tournament's effective status.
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
import com.talnebex.tournament.model.Tournament;
import com.talnebex.tournament.util.ImageLoader;

import java.util.List;

public final class AdminCategoryMatchAdapter extends RecyclerView.Adapter<AdminCategoryMatchAdapter.Holder> {

    /**
     * Callback shape shared by the three row buttons; each receives the tournament bound to that
     * row.
     */
    public interface Action { void run(Tournament tournament); }

    /**
     * Kept by reference, so getItemCount and onBindViewHolder always see the caller's current
     * contents.
     */
    private final List<Tournament> items;
    private final Action edit;
    private final Action delete;
    private final Action view;

    public AdminCategoryMatchAdapter(List<Tournament> items, Action edit, Action delete, Action view) {
        this.items = items;
        this.edit = edit;
        this.delete = delete;
        this.view = view;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_admin_category_match, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Tournament t = items.get(position);
        h.title.setText(t.getTitle());
        // The subtitle joins game type and match type, falling back to BR and Solo when either is
        // null. It adds a daily tag, and when the tournament is not visible by schedule it adds a
        // hidden-until stamp; that stamp treats getShowAt as epoch milliseconds and formats it in
        // English.
        h.subtitle.setText((t.getGameType() == null ? "BR" : t.getGameType())
                + " • "
                + (t.getMatchType() == null ? "Solo" : t.getMatchType())
                + (t.isDailyMode() ? "  •  🔁 DAILY" : "")
                + (t.isVisibleBySchedule() ? "" : "  •  🙈 HIDDEN till "
                    + new java.text.SimpleDateFormat("dd MMM, hh:mm a", java.util.Locale.ENGLISH)
                        .format(new java.util.Date(t.getShowAt()))));
        h.date.setText("▣  " + safe(t.getDate()));
        h.time.setText("◷  " + safe(t.getTime()));
        h.entry.setText("₹" + t.getEntryFeeCoins());
        h.prize.setText("₹" + t.getPrizePoolCoins());
        h.players.setText("♟  " + t.getJoinedSlots() + "/" + t.getTotalSlots());

        // ONGOING, COMPLETED and CANCELLED get their own look; any other status, including null,
        // uses the Upcoming label and colours.
        String status = t.getEffectiveStatus();
        boolean live = "ONGOING".equals(status);
        boolean complete = "COMPLETED".equals(status);
        boolean cancelled = "CANCELLED".equals(status);
        h.status.setText(live ? "● Live" : complete ? "◷ Completed" : cancelled ? "✕ Cancelled" : "◷ Upcoming");
        int fg = live ? R.color.admin_green : complete ? R.color.text_secondary : cancelled ? R.color.blood_red : R.color.admin_blue;
        int bg = live ? R.color.admin_green_tint : complete || cancelled ? R.color.surface_2 : R.color.admin_blue_tint;
        h.status.setTextColor(h.status.getContext().getColor(fg));
        // A fresh rounded drawable is built on every bind, so each row's pill colour is set on its
        // own background instance.
        android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
        pill.setColor(h.status.getContext().getColor(bg));
        pill.setCornerRadius(40f);
        h.status.setBackground(pill);
        ImageLoader.load(h.image, t.getBannerUrl());

        // The listeners capture the tournament at bind time, and rebinding a recycled holder
        // replaces them, so a click always reports the row's current item.
        h.edit.setOnClickListener(v -> edit.run(t));
        h.delete.setOnClickListener(v -> delete.run(t));
        h.view.setOnClickListener(v -> view.run(t));
    }

    /**
     * Null, empty or whitespace-only values display as TBA; anything else is returned as is,
     * without trimming.
     */
    private static String safe(String v) {
        return v == null || v.trim().isEmpty() ? "TBA" : v;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the view lookups for one inflated row so that binding does not search the view tree
     * each time.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title, subtitle, date, time, entry, prize, players, status;
        View edit, delete, view;

        Holder(@NonNull View v) {
            super(v);
            image    = v.findViewById(R.id.admin_category_match_image);
            title    = v.findViewById(R.id.admin_category_match_title);
            subtitle = v.findViewById(R.id.admin_category_match_subtitle);
            date     = v.findViewById(R.id.admin_category_match_date);
            time     = v.findViewById(R.id.admin_category_match_time);
            entry    = v.findViewById(R.id.admin_category_match_entry);
            prize    = v.findViewById(R.id.admin_category_match_prize);
            players  = v.findViewById(R.id.admin_category_match_players);
            status   = v.findViewById(R.id.admin_category_match_status);
            edit     = v.findViewById(R.id.admin_category_match_edit);
            delete   = v.findViewById(R.id.admin_category_match_delete);
            view     = v.findViewById(R.id.admin_category_match_view);
        }
    }
}
