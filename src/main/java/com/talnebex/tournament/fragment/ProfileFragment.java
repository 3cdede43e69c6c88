package com.talnebex.tournament.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talnebex.tournament.AboutUsActivity;
import com.talnebex.tournament.CustomerSupportActivity;
import com.talnebex.tournament.DeveloperProfileActivity;
import com.talnebex.tournament.FaqActivity;
import com.talnebex.tournament.LoginActivity;
import com.talnebex.tournament.MatchHistoryActivity;
import com.talnebex.tournament.NotificationsActivity;
import com.talnebex.tournament.PrivacyPolicyActivity;
import com.talnebex.tournament.R;
import com.talnebex.tournament.SupportChatActivity;
import com.talnebex.tournament.TermsActivity;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.data.ImgBbUploader;
import com.talnebex.tournament.data.StorageUploader;
import com.talnebex.tournament.util.BadgeTier;
import com.talnebex.tournament.util.FancyText;
import com.talnebex.tournament.util.LanguageManager;
import com.talnebex.tournament.util.PlayerSearchView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class ProfileFragment extends Fragment {

    private TextView name;
    private TextView adminLabel;
    private TextView statWallet;
    private TextView statMatches;
    private TextView statWins;
    private ImageView avatar;
    private FrameLayout badgeRing;
    private ImageView badgeIcon;
    private TextView badgeLabel;
    private TextView cardName;
    private TextView cardEmail;
    private TextView cardPhone;
    private TextView cardHint;
    private TextView bioText;
    private View bioCard;
    private String currentBio = "";
    private ValueEventListener configListener;
    private ValueEventListener statsListener;
    private ValueEventListener scoreListener;
    // The user the stats and score listeners were added for; sign-out clears auth before the view
    // is destroyed, so their removal cannot ask auth for it.
    private String listenerUid;
    private String lastSyncKey = "";

    // Picks an image and uploads it as the avatar.
    private final ActivityResultLauncher<String> photoPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    uploadAvatar(uri);
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        name = view.findViewById(R.id.profile_name);
        adminLabel = view.findViewById(R.id.profile_admin_label);
        statWallet = view.findViewById(R.id.profile_stat_wallet);
        statMatches = view.findViewById(R.id.profile_stat_matches);
        statWins = view.findViewById(R.id.profile_stat_wins);
        avatar = view.findViewById(R.id.profile_avatar);
        badgeRing = view.findViewById(R.id.profile_badge_ring);
        badgeIcon = view.findViewById(R.id.profile_badge_icon);
        badgeLabel = view.findViewById(R.id.profile_badge_label);
        cardName = view.findViewById(R.id.profile_card_name);
        cardEmail = view.findViewById(R.id.profile_card_email);
        cardPhone = view.findViewById(R.id.profile_card_phone);
        cardHint = view.findViewById(R.id.profile_card_hint);
        bioText = view.findViewById(R.id.profile_bio_text);
        bioCard = view.findViewById(R.id.profile_bio_card);

        // Info card reveals the bio panel; the pen icon and card hint open the bio editor.
        view.findViewById(R.id.profile_card).setOnClickListener(v -> {
            if (bioCard != null) {
                bioCard.setVisibility(View.VISIBLE);
            }
        });
        view.findViewById(R.id.profile_bio_edit).setOnClickListener(v -> showBioEditor());
        // Tapping the photo opens the photo picker.
        if (avatar != null) {
            avatar.setOnClickListener(v -> photoPicker.launch("image/*"));
        }
        if (cardHint != null) {
            cardHint.setOnClickListener(v -> showBioEditor());
        }

        // Global player search, placed just above the info card.
        View card = view.findViewById(R.id.profile_card);
        ViewGroup cardParent = (ViewGroup) card.getParent();
        PlayerSearchView globalSearch = new PlayerSearchView(requireContext(), FirebaseAuth.getInstance().getUid());
        globalSearch.openGlobalSearchOnTap();
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchLp.topMargin = Math.round(4 * getResources().getDisplayMetrics().density);
        cardParent.addView(globalSearch, cardParent.indexOfChild(card), searchLp);

        // Email is known up front from the auth account.
        FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();
        if (authUser != null && authUser.getEmail() != null) {
            cardEmail.setText(authUser.getEmail());
        }

        view.findViewById(R.id.profile_back).setOnClickListener(v -> requireActivity().onBackPressed());
        View settingsEntry = view.findViewById(R.id.profile_settings);
        if (settingsEntry != null) {
            settingsEntry.setVisibility(View.GONE);
        }
        view.findViewById(R.id.profile_notifications).setOnClickListener(v -> NotificationsActivity.openAll(requireContext()));
        view.findViewById(R.id.profile_customer_support).setOnClickListener(v -> open(CustomerSupportActivity.class));
        view.findViewById(R.id.profile_support_agent).setOnClickListener(v -> open(SupportChatActivity.class));
        view.findViewById(R.id.profile_faq).setOnClickListener(v -> open(FaqActivity.class));
        view.findViewById(R.id.profile_faq_row).setOnClickListener(v -> open(FaqActivity.class));
        view.findViewById(R.id.profile_match_history).setOnClickListener(v -> open(MatchHistoryActivity.class));
        view.findViewById(R.id.profile_terms).setOnClickListener(v -> open(TermsActivity.class));
        view.findViewById(R.id.profile_privacy).setOnClickListener(v -> open(PrivacyPolicyActivity.class));
        view.findViewById(R.id.profile_about).setOnClickListener(v -> open(AboutUsActivity.class));
        view.findViewById(R.id.profile_developer).setOnClickListener(v -> open(DeveloperProfileActivity.class));

        view.findViewById(R.id.profile_logout).setOnClickListener(v -> signOut());

        ((TextView) view.findViewById(R.id.profile_language_value)).setText(LanguageManager.currentLabel(requireContext()));
        view.findViewById(R.id.profile_language).setOnClickListener(v -> LanguageManager.showPicker(requireActivity()));

        loadPlayer();
        loadLiveStats();
        loadBadge();
        listenToProfileConfig();
        return view;
    }

    private void loadPlayer() {
        if (!FirebaseRepository.isReady(requireContext())) {
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        final String uid = FirebaseAuth.getInstance().getUid();

        FirebaseRepository.users().child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isAdded()) {
                    return;
                }
                name.setText(text(snapshot.child("name").getValue(), "STARX24 PLAYER"));
                bindCard(snapshot);

                String photoUrl = text(snapshot.child("photoUrl").getValue(), "");
                if (avatar != null && !photoUrl.isEmpty()) {
                    avatar.setPadding(0, 0, 0, 0);
                    Glide.with(ProfileFragment.this).load(photoUrl).transform(new CircleCrop()).into(avatar);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void loadBadge() {
        if (!FirebaseRepository.isReady(requireContext())) {
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        String uid = FirebaseAuth.getInstance().getUid();
        listenerUid = uid;
        scoreListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isAdded() || badgeRing == null) {
                    return;
                }
                Long scoreValue = snapshot.child("score").getValue(Long.class);
                long score = scoreValue == null ? 0L : scoreValue;
                BadgeTier tier = BadgeTier.forScore(score);
                if (tier == null) {
                    badgeRing.setVisibility(View.GONE);
                    badgeLabel.setVisibility(View.GONE);
                    return;
                }
                badgeRing.setBackgroundResource(tier.neonRingRes);
                badgeIcon.setImageResource(tier.iconRes);
                badgeLabel.setText(tier.label);
                badgeRing.setVisibility(View.VISIBLE);
                badgeLabel.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        FirebaseRepository.leaderboard().child("allTime").child(uid).addValueEventListener(scoreListener);
    }

    private void listenToProfileConfig() {
        if (!FirebaseRepository.isReady(requireContext())) {
            return;
        }
        configListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isAdded()) {
                    return;
                }
                // The config supplies the admin attribution.
                String admin = text(snapshot.child("profile").child("adminName").getValue(),
                        "STARX24 admin");
                adminLabel.setText("Managed by " + admin);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        FirebaseRepository.appConfig().addValueEventListener(configListener);
    }

    /** Live wallet + stat counts from the player's node. */
    private void loadLiveStats() {
        if (!FirebaseRepository.isReady(requireContext())) {
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        statsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isAdded()) {
                    return;
                }
                Long balance = snapshot.child("wallet").child("balance").getValue(Long.class);
                Long joined = snapshot.child("stats").child("joinedMatches").getValue(Long.class);
                Long wins = snapshot.child("stats").child("wins").getValue(Long.class);
                if (statWallet != null) {
                    statWallet.setText("₹" + (balance == null ? 0 : balance));
                }
                if (statMatches != null) {
                    statMatches.setText(String.valueOf(joined == null ? 0 : joined));
                }
                if (statWins != null) {
                    statWins.setText(String.valueOf(wins == null ? 0 : wins));
                }
                bindCard(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        listenerUid = user.getUid();
        FirebaseRepository.users().child(user.getUid()).addValueEventListener(statsListener);
    }

    /** Render the info card primary fields and keep the public profile in sync. */
    private void bindCard(@NonNull DataSnapshot snapshot) {
        if (cardName == null) {
            return;
        }
        String displayName = text(snapshot.child("name").getValue(), "STARX24 PLAYER");
        cardName.setText(displayName);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String email = user != null && user.getEmail() != null
                ? user.getEmail()
                : text(snapshot.child("email").getValue(), "");
        // Hide a row that has no value rather than showing empty space.
        cardEmail.setText(email);
        cardEmail.setVisibility(email.isEmpty() ? View.GONE : View.VISIBLE);
        ((View) cardEmail.getParent()).setVisibility(email.isEmpty() ? View.GONE : View.VISIBLE);

        String phone = text(snapshot.child("phone").getValue(), "");
        cardPhone.setText(phone);
        cardPhone.setVisibility(phone.isEmpty() ? View.GONE : View.VISIBLE);
        ((View) cardPhone.getParent()).setVisibility(phone.isEmpty() ? View.GONE : View.VISIBLE);

        currentBio = text(snapshot.child("bio").getValue(), "");
        if (currentBio.isEmpty()) {
            bioText.setText("No bio yet. Tap the pencil to add one.");
            cardHint.setText("Tap to add bio  ›");
            cardHint.setTextColor(0xFF2F6FED);
        } else {
            bioText.setText(FancyText.plain(currentBio));
            cardHint.setText(FancyText.plain(currentBio));
            cardHint.setTextColor(0xFF1C1C1E);
        }

        syncPublicCard(snapshot);
    }

    /** Mirror name, bio and photo to the public profile when they change. */
    private void syncPublicCard(@NonNull DataSnapshot snapshot) {
        String uid = FirebaseAuth.getInstance().getUid();
        String publicName = text(snapshot.child("name").getValue(), "");
        String photoUrl = text(snapshot.child("photoUrl").getValue(), "");
        String key = publicName + "\u0001" + currentBio + "\u0001" + photoUrl;
        if (uid == null || publicName.isEmpty() || key.equals(lastSyncKey)) {
            return;
        }
        if (!FirebaseRepository.isReady(requireContext())) {
            return;
        }
        lastSyncKey = key;
        FirebaseRepository.syncPublicProfile(uid, publicName, currentBio, photoUrl);
    }

    private void toggleBio() {
        boolean show = bioCard.getVisibility() != View.VISIBLE;
        bioCard.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showBioEditor() {
        if (!isAdded()) {
            return;
        }
        EditText input = new EditText(requireContext());
        input.setText(currentBio);
        input.setSelection(input.getText().length());
        input.setHint("Write something about yourself");
        input.setMinLines(3);
        input.setMaxLines(6);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});

        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(requireContext());
        container.setPadding(pad, pad / 2, pad, 0);
        container.addView(input);

        new FancyText.MaterialBuilder(requireContext())
                .setTitle("Edit bio")
                .setView(container)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d, w) -> saveBio(input.getText().toString().trim()))
                .show();
    }

    private void saveBio(@NonNull String bio) {
        if (!FirebaseRepository.isReady(requireContext())) {
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseRepository.users().child(uid).child("bio").setValue(bio)
                .addOnSuccessListener(v -> {
                    if (!isAdded()) {
                        return;
                    }
                    FancyText.toast(requireContext(), "Bio saved", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> {
                    if (isAdded()) {
                        FancyText.toast(requireContext(), "Could not save bio. Try again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** Upload a chosen photo to ImgBB and store the resulting link on the player node. */
    private void uploadAvatar(@NonNull Uri uri) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null || !isAdded()) {
            return;
        }
        // Preview immediately so the change feels instant while it uploads.
        if (avatar != null) {
            avatar.setPadding(0, 0, 0, 0);
            Glide.with(this).load(uri).transform(new CircleCrop()).into(avatar);
        }
        FancyText.toast(requireContext(), "Uploading photo...", Toast.LENGTH_SHORT).show();

        ImgBbUploader.uploadImage(requireContext(), uri, new StorageUploader.Callback() {
            @Override
            public void onSuccess(@NonNull String photoUrl) {
                FirebaseRepository.users().child(uid).child("photoUrl").setValue(photoUrl)
                        .addOnSuccessListener(v -> {
                            if (!isAdded()) {
                                return;
                            }
                            FancyText.toast(requireContext(), "Photo updated", Toast.LENGTH_SHORT).show();
                            // loadPlayer re-binds the card, which re-syncs the public profile with the new photo
                            // and reloads the avatar from the saved URL.
                            loadPlayer();
                        })
                        .addOnFailureListener(e -> {
                            if (isAdded()) {
                                FancyText.toast(requireContext(), "Could not save photo. Try again.", Toast.LENGTH_SHORT).show();
                            }
                        });
            }

            @Override
            public void onFailure(@NonNull String reason) {
                if (isAdded()) {
                    FancyText.toast(requireContext(), "Photo upload failed: " + reason, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void open(Class<?> activity) {
        startActivity(new Intent(requireContext(), activity));
    }

    private void openConfiguredLink(String key, String fallback) {
        if (!FirebaseRepository.isReady(requireContext())) {
            openUrl(fallback);
            return;
        }
        FirebaseRepository.appConfig().child("profile").child(key).get()
                .addOnSuccessListener(snapshot -> openUrl(text(snapshot.getValue(), fallback)))
                .addOnFailureListener(error -> openUrl(fallback));
    }

    private void openUrl(String url) {
        try {
            String safeUrl = url == null || url.trim().isEmpty() ? "https://talnebex.example" : url.trim();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl)));
        } catch (RuntimeException e) {
            FancyText.toast(requireContext(), "Link is not available right now.", Toast.LENGTH_SHORT).show();
        }
    }

    private void signOut() {
        FirebaseRepository.signOut();
        startActivity(new Intent(requireContext(), LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        requireActivity().finish();
    }

    private static String text(Object value, String fallback) {
        return value == null || String.valueOf(value).trim().isEmpty() ? fallback : String.valueOf(value);
    }

    @Override
    public void onDestroyView() {
        if (configListener != null && FirebaseRepository.isReady(requireContext())) {
            FirebaseRepository.appConfig().removeEventListener(configListener);
        }
        if (statsListener != null && FirebaseRepository.isReady(requireContext())) {
            if (listenerUid != null) {
                FirebaseRepository.users().child(listenerUid).removeEventListener(statsListener);
            }
        }
        if (scoreListener != null && FirebaseRepository.isReady(requireContext())) {
            if (listenerUid != null) {
                FirebaseRepository.leaderboard().child("allTime").child(listenerUid).removeEventListener(scoreListener);
            }
        }
        super.onDestroyView();
    }
}
