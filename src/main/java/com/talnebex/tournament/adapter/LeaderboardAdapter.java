/*
 * Renders leaderboard rows from string arrays, each with a rank badge, an initial or photo avatar,
 * a name, an ordinal place and winnings. Tapping a row reports the player's id and name. Array
 * positions are fixed: 0 is rank, 1 is name, 4 is winnings, 5 is an optional photo URL and 6 is an
 * optional user id. The rank text picks the badge style and the place text, while alternating list
 * positions pick the avatar colours.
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.Holder> {

    public interface OnPlayerClick { void onClick(String userId, String name); }

    /**
     * Each array must hold at least five entries; entries 5 and 6 are length-checked before use.
     */
    private final List<String[]> rows;
    private final OnPlayerClick onPlayerClick;

    public LeaderboardAdapter(List<String[]> rows, OnPlayerClick onPlayerClick) {
        this.rows = rows;
        this.onPlayerClick = onPlayerClick;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_leaderboard, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int i) {
        String[] r = rows.get(i);
        int rank;
        // A rank that is not a number falls back to the row's 1-based position, so row 0 becomes
        // rank 1; the raw text still appears in the badge.
        try { rank = Integer.parseInt(r[0].trim()); } catch (NumberFormatException e) { rank = i + 1; }

        h.itemView.setOnClickListener(v -> {
            // Taps report nothing for rows that have no user id at index 6.
            if (onPlayerClick != null && r.length > 6) onPlayerClick.onClick(r[6], r[1]);
        });

        h.rank.setText(r[0]);
        // The avatar letter is the upper-cased first character of the name, or P when the name is
        // empty.
        h.avatar.setText(r[1].isEmpty() ? "P" : r[1].substring(0, 1).toUpperCase());
        h.name.setText(r[1]);
        h.stats.setText(ordinal(rank) + " place");
        h.winning.setText(r[4]);

        // Ranks 1 to 3 get gold, silver and bronze badges, each with a matching text colour. Every
        // other rank, including fallback ranks, uses the neutral badge.
        if (rank == 1) {
            h.rank.setBackgroundResource(R.drawable.lb2_bg_rank_gold);
            h.rank.setTextColor(0xFFFFFFFF);
        } else if (rank == 2) {
            h.rank.setBackgroundResource(R.drawable.lb2_bg_rank_silver);
            h.rank.setTextColor(0xFF12172B);
        } else if (rank == 3) {
            h.rank.setBackgroundResource(R.drawable.lb2_bg_rank_bronze);
            h.rank.setTextColor(0xFFFFFFFF);
        } else {
            h.rank.setBackgroundResource(R.drawable.lb2_bg_rank_neutral);
            h.rank.setTextColor(0xFF12172B);
        }

        // Even and odd list positions alternate between blue and mint avatar colours, regardless
        // of rank.
        if (i % 2 == 0) {
            h.avatar.setBackgroundResource(R.drawable.lb2_bg_avatar_blue);
            h.avatar.setTextColor(0xFF2F7BEF);
        } else {
            h.avatar.setBackgroundResource(R.drawable.lb2_bg_avatar_mint);
            h.avatar.setTextColor(0xFF18C993);
        }

        String photo = r.length > 5 ? r[5] : null;
        // A non-blank photo URL swaps the letter avatar for a circle-cropped image. Both branches
        // set both visibilities, so a recycled row never keeps the other state.
        if (photo != null && !photo.trim().isEmpty()) {
            h.avatarPhoto.setVisibility(View.VISIBLE);
            h.avatar.setVisibility(View.GONE);
            Glide.with(h.avatarPhoto.getContext())
                    .load(photo)
                    .transform(new CircleCrop())
                    .into(h.avatarPhoto);
        } else {
            h.avatarPhoto.setVisibility(View.GONE);
            h.avatar.setVisibility(View.VISIBLE);
        }

        // The last row hides its divider.
        h.divider.setVisibility(i == rows.size() - 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() { return rows.size(); }

    /**
     * English ordinal suffix: numbers ending in 11, 12 or 13 take th; otherwise the last digit
     * picks st, nd or rd. For example, 22 gives 22nd and 112 gives 112th.
     */
    private static String ordinal(int n) {
        if (n % 100 >= 11 && n % 100 <= 13) return n + "th";
        switch (n % 10) {
            case 1:  return n + "st";
            case 2:  return n + "nd";
            case 3:  return n + "rd";
            default: return n + "th";
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView rank;
        TextView avatar;
        ImageView avatarPhoto;
        TextView name;
        TextView stats;
        TextView winning;
        View divider;

        Holder(@NonNull View v) {
            super(v);
            rank       = v.findViewById(R.id.leaderboard_rank);
            avatar     = v.findViewById(R.id.leaderboard_avatar);
            avatarPhoto= v.findViewById(R.id.leaderboard_avatar_photo);
            name       = v.findViewById(R.id.leaderboard_name);
            stats      = v.findViewById(R.id.leaderboard_stats);
            winning    = v.findViewById(R.id.leaderboard_winning);
            divider    = v.findViewById(R.id.item_divider);
        }
    }
}
