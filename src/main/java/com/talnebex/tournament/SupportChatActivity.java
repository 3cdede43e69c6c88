/*
 * Live support chat: the conversation as a list of messages, a text field and Send. Send adds the
 * typed message and posts the whole conversation ({"role": "user"|"agent", "content": …} each)
 * through WithdrawalApiClient.supportChat, then shows the server's reply as the next message; an
 * empty field sends nothing and an error is shown as a toast.
 */
package com.talnebex.tournament;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.tournament.util.FancyText;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportChatActivity extends BaseActivity {

    private final JSONArray conversation = new JSONArray();
    private LinearLayout messages;
    private ScrollView scroll;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = Page.open(this, "Live chat", false);
        scroll = new ScrollView(this);
        messages = new LinearLayout(this);
        messages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messages);
        column.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        input = Page.field(this, "Type your message", InputType.TYPE_CLASS_TEXT);
        column.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView send = StatusUi.button(this, "Send", StatusUi.BLUE, 0xFFFFFFFF, 0);
        send.setOnClickListener(v -> send());
        column.addView(send);
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        input.setText("");
        add("user", text);
        WithdrawalApiClient.supportChat(conversation, new WithdrawalApiClient.SimpleCallback() {
            @Override public void onSuccess(JSONObject body) {
                String reply = body.optString("reply", "");
                if (!reply.isEmpty()) add("agent", reply);
            }

            @Override public void onError(String message) {
                FancyText.toast(SupportChatActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Appends one message to the conversation and shows it, the player's on the right. */
    private void add(String role, String content) {
        try {
            conversation.put(new JSONObject().put("role", role).put("content", content));
        } catch (Exception ignored) {
        }
        boolean user = role.equals("user");
        TextView bubble = StatusUi.text(this, content, 14, StatusUi.INK, false);
        int pad = StatusUi.dp(this, 10);
        bubble.setPadding(pad, pad, pad, pad);
        bubble.setBackground(StatusUi.box(user ? StatusUi.BLUE_TINT : 0xFFFFFFFF, 12, StatusUi.LINE, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.gravity = user ? Gravity.END : Gravity.START;
        lp.bottomMargin = StatusUi.dp(this, 8);
        messages.addView(bubble, lp);
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }
}
