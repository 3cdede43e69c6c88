/*
 * Draws a schematic phone mockup: a rounded dark body with a drop shadow and a white screen, then
 * a wireframe of one app screen chosen by a type string. onDraw sizes the phone to the view,
 * stores the inner screen rectangle and the canvas in fields, and then calls drawContent. Every
 * helper (block, circle, rows, header, nav and the rest) places shapes as fractions of that stored
 * screen rectangle. The helpers only work during onDraw, after those fields are set. setScreen
 * changes the layout and asks for a redraw.
 */
package com.talnebex.tournament.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ScreenPreviewView extends View {
    /**
     * Every colour is fully opaque ARGB, and all layouts share this one palette.
     */
    private static final int SCREEN = 0xFFFFFFFF;
    private static final int BODY = 0xFF0F172A;
    private static final int LINE = 0xFFCBD5E1;
    private static final int CARD = 0xFFF1F5F9;
    private static final int BLUE_SOFT = 0xFFDBEAFE;
    private static final int BLUE = 0xFF2563EB;
    private static final int PURPLE = 0xFF7C3AED;
    private static final int GREEN = 0xFF16A34A;
    private static final int COIN = 0xFFF5B301;
    private static final int TEXT = 0xFF94A3B8;

    /**
     * One Paint and one scratch RectF serve every shape, so onDraw allocates nothing. Each helper
     * sets its own colour before drawing, because the paint keeps whatever the previous helper
     * left on it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * The inner screen area, recomputed on every draw. All fractional coordinates in the helpers
     * are relative to it, so it must be set before drawContent runs.
     */
    private final RectF screen = new RectF();
    /**
     * Selects the layout in drawContent. Any value that matches no case, including "NONE", falls
     * through to the placeholder.
     */
    private String type = "NONE";
    private String caption = "";
    /**
     * Holds the canvas of the draw in progress, so the helpers can draw without taking it as a
     * parameter.
     */
    private Canvas currentCanvas;

    public ScreenPreviewView(Context context) {
        super(context);
        // Uses a software layer so that the shadow layer set on the phone body is drawn, since
        // hardware acceleration does not render shadow layers on shapes on older Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setScreen(String type, String caption) {
        // Null becomes "NONE", because a switch on a null String throws NullPointerException.
        this.type = type == null ? "NONE" : type;
        this.caption = caption == null ? "" : caption;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.currentCanvas = canvas;
        float w = getWidth();
        float h = getHeight();
        // Before layout the size can be zero, and then nothing is drawn.
        if (w <= 0 || h <= 0) return;

        // The phone is kept at a 1:2 width-to-height ratio inside a 6% margin. For example, with
        // w=500 and h=800: margin=30, available 440×740. A width of 440 would need a height of
        // 880, so the height is capped at 740 and the width becomes 370. That gives left=65 and
        // top=30.
        float margin = w * 0.06f;
        float availableW = w - margin * 2f;
        float availableH = h - margin * 2f;
        float phoneW = availableW;
        float phoneH = phoneW * 2f;
        if (phoneH > availableH) {
            phoneH = availableH;
            phoneW = phoneH / 2f;
        }
        float left = (w - phoneW) / 2f;
        float top = (h - phoneH) / 2f;
        float radius = phoneW * 0.13f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BODY);
        // Only the body casts a shadow. It is cleared straight after so that no later fill
        // inherits it.
        paint.setShadowLayer(margin * 0.9f, 0, margin * 0.35f, 0x55000000);
        rect.set(left, top, left + phoneW, top + phoneH);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.clearShadowLayer();

        float bezel = phoneW * 0.045f;
        // The bezel is 4.5% of the phone width on every side. The screen's corner radius is 78% of
        // the body's, so its corners nest inside the body's.
        screen.set(left + bezel, top + bezel, left + phoneW - bezel, top + phoneH - bezel);
        paint.setColor(SCREEN);
        canvas.drawRoundRect(screen, radius * 0.78f, radius * 0.78f, paint);

        // Notch at the top of the screen
        paint.setColor(BODY);
        // The notch spans from 36% to 64% of the screen width, near the top edge, with pill-shaped
        // ends.
        block(0.36f, 0.012f, 0.28f, 0.022f, BODY, 0.5f);

        // Content is drawn last so that it paints over the white screen.
        drawContent();
    }

    private void drawContent() {
        switch (type) {
            case "HOME":
                header(false);
                block(0.06f, 0.15f, 0.88f, 0.17f, BLUE, 0.12f);
                // Lays out a 2×2 grid: i%2 picks the column and i/2 the row. For example, i=3
                // gives x=0.51 and y=0.35+0.20=0.55.
                for (int i = 0; i < 4; i++) {
                    float x = i % 2 == 0 ? 0.06f : 0.51f;
                    float y = 0.35f + (i / 2) * 0.20f;
                    block(x, y, 0.43f, 0.17f, CARD, 0.12f);
                    block(x + 0.04f, y + 0.115f, 0.22f, 0.02f, LINE, 0.5f);
                }
                nav(0);
                break;
            case "LEADERBOARD":
                header(true);
                block(0.30f, 0.17f, 0.18f, 0.12f, BLUE_SOFT, 0.10f);
                block(0.52f, 0.13f, 0.18f, 0.16f, BLUE, 0.10f);
                block(0.08f, 0.21f, 0.18f, 0.08f, BLUE_SOFT, 0.10f);
                // Six rows at a step of 0.085 end at 0.34+5×0.085+0.0697≈0.835, which clears the
                // nav bar starting at 0.925.
                rows(0.34f, 6, 0.085f);
                nav(1);
                break;
            case "WALLET":
                header(true);
                block(0.06f, 0.15f, 0.88f, 0.17f, BLUE, 0.12f);
                coin(0.16f, 0.235f, 0.045f);
                block(0.26f, 0.225f, 0.30f, 0.025f, 0xCCFFFFFF, 0.5f);
                block(0.06f, 0.35f, 0.42f, 0.07f, BLUE_SOFT, 0.20f);
                block(0.52f, 0.35f, 0.42f, 0.07f, CARD, 0.20f);
                rows(0.46f, 5, 0.085f);
                nav(2);
                break;
            case "ADD_MONEY":
                header(true);
                block(0.06f, 0.15f, 0.88f, 0.09f, CARD, 0.15f);
                // Lays out a 3×2 grid of amount chips, and only the second chip (i==1) is
                // highlighted.
                for (int i = 0; i < 6; i++) {
                    float x = 0.06f + (i % 3) * 0.30f;
                    float y = 0.28f + (i / 3) * 0.09f;
                    block(x, y, 0.27f, 0.07f, i == 1 ? BLUE : BLUE_SOFT, 0.30f);
                }
                block(0.06f, 0.52f, 0.88f, 0.07f, BLUE, 0.30f);
                break;
            case "PROFILE":
                header(true);
                circle(0.50f, 0.20f, 0.07f, BLUE_SOFT);
                block(0.32f, 0.30f, 0.36f, 0.025f, LINE, 0.5f);
                rows(0.37f, 6, 0.08f);
                nav(3);
                break;
            case "NOTIFICATIONS":
                header(true);
                for (int i = 0; i < 5; i++) {
                    float y = 0.15f + i * 0.13f;
                    block(0.06f, y, 0.88f, 0.11f, i == 0 ? BLUE_SOFT : CARD, 0.15f);
                    circle(0.15f, y + 0.055f, 0.035f, i % 2 == 0 ? BLUE : PURPLE);
                    block(0.25f, y + 0.03f, 0.45f, 0.02f, LINE, 0.5f);
                    block(0.25f, y + 0.065f, 0.30f, 0.015f, LINE, 0.5f);
                }
                break;
            case "MY_UPCOMING":
            case "MY_ONGOING":
            case "MY_COMPLETED":
                header(true);
                matchCards(0.15f, 3);
                // The three MY_* types share one layout and differ only in this chip colour. The
                // chip is drawn after the cards so that it sits on top.
                int chip = "MY_UPCOMING".equals(type) ? BLUE : ("MY_ONGOING".equals(type) ? GREEN : PURPLE);
                block(0.06f, 0.115f, 0.30f, 0.025f, chip, 0.5f);
                break;
            case "CATEGORY":
                header(true);
                block(0.06f, 0.14f, 0.28f, 0.05f, BLUE, 0.5f);
                block(0.37f, 0.14f, 0.28f, 0.05f, CARD, 0.5f);
                block(0.68f, 0.14f, 0.26f, 0.05f, CARD, 0.5f);
                matchCards(0.23f, 3);
                break;
            case "MATCH":
                header(true);
                block(0.06f, 0.14f, 0.88f, 0.20f, BLUE, 0.12f);
                block(0.06f, 0.37f, 0.50f, 0.025f, LINE, 0.5f);
                for (int i = 0; i < 3; i++) {
                    block(0.06f + i * 0.30f, 0.43f, 0.27f, 0.08f, CARD, 0.20f);
                }
                block(0.06f, 0.55f, 0.88f, 0.012f, LINE, 0.5f);
                block(0.06f, 0.58f, 0.70f, 0.012f, LINE, 0.5f);
                block(0.06f, 0.88f, 0.88f, 0.07f, BLUE, 0.30f);
                break;
            case "MATCH_HISTORY":
                header(true);
                rows(0.15f, 7, 0.11f);
                break;
            case "GALLERY":
                header(true);
                for (int i = 0; i < 6; i++) {
                    // The grid is two columns of six tiles, and every third tile (i=0 and i=3)
                    // gets the softer blue.
                    float x = (i % 2) * 0.45f + 0.06f;
                    float y = 0.15f + (i / 2) * 0.21f;
                    block(x, y, 0.43f, 0.18f, i % 3 == 0 ? BLUE_SOFT : CARD, 0.12f);
                }
                break;
            case "SUPPORT":
                header(true);
                circle(0.50f, 0.22f, 0.08f, BLUE_SOFT);
                block(0.25f, 0.34f, 0.50f, 0.025f, LINE, 0.5f);
                block(0.06f, 0.42f, 0.88f, 0.09f, CARD, 0.15f);
                block(0.06f, 0.54f, 0.88f, 0.09f, CARD, 0.15f);
                block(0.06f, 0.66f, 0.88f, 0.07f, BLUE, 0.30f);
                break;
            case "SUPPORT_CHAT":
                header(true);
                block(0.06f, 0.16f, 0.55f, 0.07f, CARD, 0.30f);
                block(0.38f, 0.26f, 0.56f, 0.07f, BLUE, 0.30f);
                block(0.06f, 0.36f, 0.45f, 0.07f, CARD, 0.30f);
                block(0.44f, 0.46f, 0.50f, 0.07f, BLUE, 0.30f);
                block(0.06f, 0.90f, 0.70f, 0.06f, CARD, 0.50f);
                circle(0.86f, 0.93f, 0.045f, BLUE);
                break;
            case "FAQ":
                header(true);
                for (int i = 0; i < 6; i++) {
                    float y = 0.15f + i * 0.11f;
                    block(0.06f, y, 0.88f, 0.085f, i == 0 ? BLUE_SOFT : CARD, 0.20f);
                    block(0.10f, y + 0.032f, 0.50f, 0.018f, LINE, 0.5f);
                }
                break;
            case "ABOUT":
                header(true);
                block(0.06f, 0.15f, 0.88f, 0.16f, BLUE, 0.12f);
                for (int i = 0; i < 6; i++) {
                    // Every third line (i=2 and i=5) is drawn shorter, at 0.50 of the width.
                    block(0.06f, 0.36f + i * 0.05f, i % 3 == 2 ? 0.50f : 0.88f, 0.018f, LINE, 0.5f);
                }
                break;
            case "RESULT":
                header(true);
                block(0.30f, 0.17f, 0.18f, 0.12f, BLUE_SOFT, 0.10f);
                block(0.52f, 0.13f, 0.18f, 0.16f, BLUE, 0.10f);
                block(0.08f, 0.21f, 0.18f, 0.08f, BLUE_SOFT, 0.10f);
                rows(0.34f, 6, 0.085f);
                break;
            default:
                // The placeholder shown for unknown types, and for the initial "NONE".
                circle(0.50f, 0.45f, 0.12f, CARD);
                block(0.30f, 0.60f, 0.40f, 0.020f, LINE, 0.5f);
                block(0.36f, 0.65f, 0.28f, 0.015f, LINE, 0.5f);
                break;
        }
    }

    /**
     * With back=true, a back button circle is drawn on the left and the title bar shifts from 0.06
     * to 0.20 to make room. The right-hand circle is always drawn.
     */
    private void header(boolean back) {
        if (back) circle(0.11f, 0.085f, 0.03f, CARD);
        block(back ? 0.20f : 0.06f, 0.075f, 0.34f, 0.022f, LINE, 0.5f);
        circle(0.89f, 0.085f, 0.03f, BLUE_SOFT);
    }

    /**
     * Each row uses 82% of step for its card and leaves 18% as a gap. The avatar and the text bars
     * scale with step, so every row keeps the same shape. Only the first avatar is solid blue.
     */
    private void rows(float y0, int count, float step) {
        for (int i = 0; i < count; i++) {
            float y = y0 + i * step;
            block(0.06f, y, 0.88f, step * 0.82f, CARD, 0.18f);
            circle(0.14f, y + step * 0.41f, step * 0.26f, i == 0 ? BLUE : BLUE_SOFT);
            block(0.24f, y + step * 0.26f, 0.38f, step * 0.14f, LINE, 0.5f);
            block(0.24f, y + step * 0.50f, 0.24f, step * 0.11f, LINE, 0.5f);
        }
    }

    /**
     * Cards repeat every 0.235 of the screen height and are 0.21 tall. Three cards starting at
     * 0.15 end at 0.15+2×0.235+0.21=0.83.
     */
    private void matchCards(float y0, int count) {
        for (int i = 0; i < count; i++) {
            float y = y0 + i * 0.235f;
            block(0.06f, y, 0.88f, 0.21f, CARD, 0.10f);
            block(0.10f, y + 0.03f, 0.40f, 0.022f, LINE, 0.5f);
            block(0.10f, y + 0.07f, 0.28f, 0.016f, LINE, 0.5f);
            circle(0.78f, y + 0.055f, 0.03f, COIN);
            block(0.10f, y + 0.135f, 0.80f, 0.045f, BLUE, 0.40f);
        }
    }

    /**
     * A full-width strip with square corners (radiusFactor 0) covers the bottom 7.5% of the
     * screen. It holds four dots centred at 0.125, 0.375, 0.625 and 0.875 of the width. Only the
     * dot whose index equals selected turns blue, so a value outside 0–3 highlights none.
     */
    private void nav(int selected) {
        block(0f, 0.925f, 1f, 0.075f, 0xFFF8FAFC, 0f);
        for (int i = 0; i < 4; i++) {
            float cx = 0.125f + i * 0.25f;
            circle(cx, 0.955f, 0.022f, i == selected ? BLUE : LINE);
        }
    }

    // Coordinates and sizes are fractions of the screen area
    private void block(float fx, float fy, float fw, float fh, int color, float radiusFactor) {
        // Converts fractions into pixels against the screen rectangle. For example, a 370×740
        // screen whose top-left corner is at 81.65,46.65 maps block(0.06, 0.15, 0.88, 0.17) to a
        // rectangle from about 103.9,157.6, sized 325.6×125.8.
        float sw = screen.width();
        float sh = screen.height();
        rect.set(screen.left + fx * sw, screen.top + fy * sh,
                screen.left + (fx + fw) * sw, screen.top + (fy + fh) * sh);
        paint.setColor(color);
        // The corner radius is a share of the shorter side, so a radiusFactor of 0.5 gives a thin
        // bar fully round ends. A radius of 0 or less draws a plain rectangle.
        float r = Math.min(rect.width(), rect.height()) * radiusFactor;
        if (r <= 0) canvas().drawRect(rect, paint);
        else canvas().drawRoundRect(rect, r, r, paint);
    }

    private void circle(float fcx, float fcy, float fr, int color) {
        float sw = screen.width();
        float sh = screen.height();
        paint.setColor(color);
        // The radius scales with the screen width only, so circles stay round even though the
        // screen is about twice as tall as it is wide.
        canvas().drawCircle(screen.left + fcx * sw, screen.top + fcy * sh, fr * sw, paint);
    }

    private void coin(float fcx, float fcy, float fr) {
        // The coin is two concentric discs, with the inner one at 62% of the outer radius.
        circle(fcx, fcy, fr, COIN);
        circle(fcx, fcy, fr * 0.62f, 0xFFFFD866);
    }

    private Canvas canvas() {
        return currentCanvas;
    }
}
