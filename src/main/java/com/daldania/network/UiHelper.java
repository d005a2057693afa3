/*
 * Builds the app's views in code and wraps common device actions behind static calls. The view
 * factories convert dp sizes through dp, fill backgrounds with GradientDrawable shapes or drawable
 * resources, and attach LinearLayout params, so their results are meant to be added to
 * LinearLayout parents; makeBadge and makeText serve as shared building blocks for the badges,
 * boxes, banner and progress bar. Remote images are fetched on a shared thread pool, cropped
 * through makeSquareThumbnail and makeCircularBitmap, optionally stored as base64 through the
 * session, and handed to the view on the main thread. The remaining methods start dial, chat, map
 * and share intents, show a config dialog, or post notifications on one shared channel.
 */
package com.daldania.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UiHelper {

    /**
     * Shared by every loadRemoteImage call, so at most three downloads run at once and further
     * requests wait in the pool's queue.
     */
    private static final ExecutorService imgExecutor = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper so that background download results can be handed back to the UI
     * thread, the only thread allowed to touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One channel id shared by every notification from showLocalNotification, so all of them fall
     * under the same user-visible channel settings.
     */
    private static final String CH_ID = "daldania_alerts";

    // ── Basic Helpers ─────────────────────────────────
    public static int dp(Context c, int val) {
        // Scales by the display density and then truncates toward zero; at density 2.0, dp(c, 16)
        // gives 32, and at density 1.5, dp(c, 11) gives 16.5, which becomes 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                val, c.getResources().getDisplayMetrics());
    }

    public static String getTimeGreeting() {
        // Uses the device's default time zone; hours 0 to 11 give morning, 12 to 16 afternoon, and
        // 17 to 23 evening, so 14:30 yields "Good Afternoon".
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 12) return "Good Morning";
        if (h < 17) return "Good Afternoon";
        return "Good Evening";
    }

    public static String getInitials(String name) {
        // Null, empty or whitespace-only names fall back to the fixed initials "TK".
        if (name == null || name.trim().isEmpty()) return "TK";
        // Underscores, dots and hyphens become spaces so that handles split like full names;
        // "john_doe" becomes "john doe" and yields "JD".
        String clean = name.trim().replaceAll("[_.-]+", " ");
        String[] parts = clean.split("\\s+");
        if (parts.length >= 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
            return ("" + parts[0].charAt(0) + parts[1].charAt(0)).toUpperCase(Locale.US);
        }
        // With a single word, the first two characters are used instead, so "ravi" gives "RA", and
        // a one-letter name such as "x" falls through to "X".
        if (clean.length() >= 2) return clean.substring(0, 2).toUpperCase(Locale.US);
        return clean.toUpperCase(Locale.US);
    }

    /**
     * Null input returns null rather than throwing, and makeCircularBitmap and loadRemoteImage
     * both rely on this method for cropping.
     */
    public static Bitmap makeSquareThumbnail(Bitmap src, int sizePx) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        int side = Math.min(w, h);
        // Centres the crop along the longer side; a 400x300 source gives side 300, x 50 and y 0,
        // so 50 px are cut from each horizontal edge before scaling to sizePx.
        int x = (w - side) / 2;
        int y = (h - side) / 2;
        Bitmap square = Bitmap.createBitmap(src, x, y, side, side);
        return Bitmap.createScaledBitmap(square, sizePx, sizePx, true);
    }

    public static Bitmap makeCircularBitmap(Bitmap src, int sizePx) {
        if (src == null) return null;
        // The square is already exactly sizePx wide, so the shader's identity matrix maps its
        // pixels one to one onto the output canvas.
        Bitmap square = makeSquareThumbnail(src, sizePx);
        Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float radius = sizePx / 2f;
        // The image disc is inset by 2 px so that its anti-aliased edge stays inside the bitmap.
        canvas.drawCircle(radius, radius, radius - 2f, paint);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.parseColor("#0284C7"));
        // The ring width is 4 percent of the size, with a floor of 2 px; at sizePx 100 the width
        // is 4, the ring is centred at radius 46, and it covers the disc's edge at 48.
        stroke.setStrokeWidth(Math.max(2f, sizePx * 0.04f));
        canvas.drawCircle(radius, radius, radius - stroke.getStrokeWidth(), stroke);
        return out;
    }

    public static Bitmap decodeBase64Bitmap(String base64) {
        try {
            if (base64 == null || base64.isEmpty()) return null;
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // turns into null. decodeByteArray returns null when the bytes are not an image, so
            // callers get null on every failure path.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static void loadRemoteImage(
            String imageUrl,
            ImageView imageView,
            boolean circular,
            int sizePx,
            SessionManager session) {
        // Returns at once, without starting any work, when there is no URL or no target view.
        if (imageUrl == null || imageUrl.trim().isEmpty() || imageView == null) return;
        imgExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(imageUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(12000);
                conn.setDoInput(true);
                conn.connect();
                // Only 2xx responses are decoded; any other status leaves the view exactly as it
                // was.
                if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                    try (InputStream in = conn.getInputStream()) {
                        Bitmap loaded = BitmapFactory.decodeStream(in);
                        if (loaded != null) {
                            // When a session is passed, a 280 px centre-cropped JPEG at quality 82
                            // is base64-encoded without line breaks and saved, independent of the
                            // circular and sizePx arguments. That form can be read back by
                            // decodeBase64Bitmap.
                            if (session != null) {
                                Bitmap thumb = makeSquareThumbnail(loaded, 280);
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                thumb.compress(Bitmap.CompressFormat.JPEG, 82, bos);
                                String encoded = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                                session.saveAvatarBase64(encoded);
                            }
                            // When circular is false, the full decoded bitmap is shown without any
                            // scaling, and sizePx is not used.
                            Bitmap finalBitmap = circular ? makeCircularBitmap(loaded, sizePx) : loaded;
                            // Views may only be changed on the main thread, so the result is
                            // posted there; the view is also made visible, in case the caller hid
                            // it until an image arrived.
                            mainHandler.post(() -> {
                                imageView.setImageBitmap(finalBitmap);
                                imageView.setVisibility(View.VISIBLE);
                            });
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Runs on success and failure alike. Exceptions from the URL, the network or
                // decoding are dropped, so a failed load simply shows nothing new.
                if (conn != null) conn.disconnect();
            }
        });
    }

    // ── Rating Badges & Boxes ─────────────────────────
    public static TextView makeStarBadge(Context c, int stars) {
        // Zero or negative counts show a grey "not reviewed" badge instead of stars.
        if (stars <= 0) return makeBadge(c, "☆ NOT REVIEWED", "#F1F5F9", "#64748B");
        StringBuilder sb = new StringBuilder();
        // One filled star is drawn per point, followed by the number, so 4 gives "★★★★ 4.0".
        for (int i = 0; i < stars; i++) sb.append("★");
        sb.append(" ").append(stars).append(".0");
        return makeBadge(c, sb.toString(), "#FEF3C7", "#B45309");
    }

    public static LinearLayout makeReviewSummaryBox(Context c, int stars, String review, String verifiedDate, String reviewedBy) {
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(c, 11);
        box.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#FFFBEB"));
        bg.setCornerRadius(dp(c, 12));
        bg.setStroke(dp(c, 1), Color.parseColor("#FDE68A"));
        box.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 6);
        lp.bottomMargin = dp(c, 6);
        box.setLayoutParams(lp);

        StringBuilder stars_text = new StringBuilder();
        // Always draws five positions, filled while i is below stars; a 3 gives "★★★☆☆  (3/5
        // Ticket Review)".
        for (int i = 0; i < 5; i++) {
            stars_text.append(i < stars ? "★" : "☆");
        }
        stars_text.append("  (").append(stars).append("/5 Ticket Review)");
        box.addView(makeText(c, stars_text.toString(), 12.5f, "#B45309", true, false));

        // Each optional line is added only when its text is non-blank, so the box can shrink down
        // to the star row alone.
        if (review != null && !review.trim().isEmpty()) {
            box.addView(makeText(c, "\"" + review.trim() + "\"", 12f, "#0F172A", false, false));
        }

        if (verifiedDate != null && !verifiedDate.trim().isEmpty()) {
            box.addView(makeText(c, "Verified: " + verifiedDate, 11f, "#047857", true, false));
        }

        if (reviewedBy != null && !reviewedBy.trim().isEmpty()) {
            box.addView(makeText(c, "Reviewed by " + reviewedBy, 10.5f, "#64748B", false, false));
        }
        return box;
    }

    // ── Hero Section ──────────────────────────────────
    public static LinearLayout makeHeroBanner(Context c, String username, String subtitle, String badge) {
        LinearLayout w = new LinearLayout(c);
        w.setOrientation(LinearLayout.VERTICAL);
        int p = dp(c, 18);
        w.setPadding(p, p, p, p);
        // R.drawable.bg_hero_banner must exist among the app's resources, otherwise inflation of
        // this background fails at runtime.
        w.setBackgroundResource(R.drawable.bg_hero_banner);
        w.setElevation(dp(c, 4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(c, 12);
        w.setLayoutParams(lp);

        TextView chip = new TextView(c);
        chip.setText(badge);
        chip.setTextSize(10);
        chip.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        chip.setTextColor(Color.WHITE);
        chip.setPadding(dp(c, 10), dp(c, 3), dp(c, 10), dp(c, 3));
        GradientDrawable chipBg = new GradientDrawable();
        // An ARGB colour with alpha 0x33, about 20 percent opacity, gives a translucent white pill
        // over the banner background.
        chipBg.setColor(Color.parseColor("#33FFFFFF"));
        chipBg.setCornerRadius(dp(c, 20));
        chip.setBackground(chipBg);
        LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipLp.bottomMargin = dp(c, 8);
        chip.setLayoutParams(chipLp);
        w.addView(chip);

        // Greeting text depends on the current hour via getTimeGreeting, so the banner must be
        // rebuilt to reflect a change of time.
        w.addView(makeText(c, getTimeGreeting() + ", " + username, 18f, "#FFFFFF", true, false));
        TextView sub = makeText(c, subtitle, 12.5f, "#E0F2FE", false, false);
        sub.setPadding(0, dp(c, 3), 0, 0);
        w.addView(sub);
        return w;
    }

    // ── Card layouts ──────────────────────────────────
    public static LinearLayout makeCard(Context c, String borderColor) {
        LinearLayout w = new LinearLayout(c);
        w.setOrientation(LinearLayout.VERTICAL);
        int p = dp(c, 15);
        w.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(c, 16));
        // A null border colour falls back to the default grey; any other string must be a colour
        // that Color.parseColor accepts, or it throws IllegalArgumentException.
        bg.setStroke(dp(c, 1), Color.parseColor(borderColor != null ? borderColor : "#E2E8F0"));
        w.setBackground(bg);
        w.setElevation(dp(c, 3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(c, 11);
        w.setLayoutParams(lp);
        return w;
    }

    public static LinearLayout makeInnerBox(Context c) {
        LinearLayout w = new LinearLayout(c);
        w.setOrientation(LinearLayout.VERTICAL);
        int p = dp(c, 11);
        w.setPadding(p, p, p, p);
        w.setBackgroundResource(R.drawable.bg_card_inner);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 8);
        lp.bottomMargin = dp(c, 8);
        w.setLayoutParams(lp);
        return w;
    }

    // ── Grid / Metrics ────────────────────────────────
    public static LinearLayout makeKpiRow(Context c, String[] values, String[] labels, String[] colors) {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.bottomMargin = dp(c, 9);
        row.setLayoutParams(rlp);
        // labels and colors are indexed with the same i, so each must be at least as long as
        // values.
        for (int i = 0; i < values.length; i++) {
            LinearLayout cell = new LinearLayout(c);
            cell.setOrientation(LinearLayout.VERTICAL);
            int p = dp(c, 13);
            cell.setPadding(p, p, p, p);
            cell.setBackgroundResource(R.drawable.bg_card);
            cell.setElevation(dp(c, 2));
            // Zero width with weight 1 splits the row's width equally among the cells; only cells
            // after the first get a left margin, which puts gaps between cells but not at the
            // edges.
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) clp.leftMargin = dp(c, 9);
            cell.setLayoutParams(clp);
            View strip = new View(c);
            GradientDrawable stripBg = new GradientDrawable();
            // Each colour tints only the short 28x4 dp accent strip at the top of its cell.
            stripBg.setColor(Color.parseColor(colors[i]));
            stripBg.setCornerRadius(dp(c, 4));
            strip.setBackground(stripBg);
            LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(dp(c, 28), dp(c, 4));
            stLp.bottomMargin = dp(c, 8);
            strip.setLayoutParams(stLp);
            cell.addView(strip);
            TextView vt = new TextView(c);
            vt.setText(values[i]);
            vt.setTextSize(20);
            vt.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            vt.setTextColor(Color.parseColor("#0F172A"));
            cell.addView(vt);
            TextView lt = new TextView(c);
            lt.setText(labels[i]);
            lt.setTextSize(10.5f);
            lt.setTypeface(null, Typeface.BOLD);
            lt.setTextColor(Color.parseColor("#64748B"));
            cell.addView(lt);
            row.addView(cell);
        }
        return row;
    }

    // ── Progress Bar ──────────────────────────────────
    public static LinearLayout makeProgressBar(Context c, String status) {
        // Null status is treated as empty and gets the Open/Queued defaults of 20 percent.
        String s = status != null ? status.toLowerCase() : "";
        int progress = 20;
        String color = "#0284C7";
        String label = "Open / Queued";
        // Substring checks run in this order and the first match wins; "closed - refer back"
        // therefore shows 100 percent, "in progress" shows 65, and "dispatched" shows 48.
        if (s.contains("completed") || s.contains("closed")) {
            progress = 100; color = "#059669"; label = "Completed (100%)";
        } else if (s.contains("backup") || s.contains("staging")) {
            progress = 82; color = "#4F46E5"; label = "Staging & Backup (82%)";
        } else if (s.contains("reached") || s.contains("wip") || s.contains("progress")) {
            progress = 65; color = "#0284C7"; label = "On-Site / In Progress (65%)";
        } else if (s.contains("route") || s.contains("dispatched")) {
            progress = 48; color = "#0EA5E9"; label = "En Route (48%)";
        } else if (s.contains("assigned") || s.contains("accepted")) {
            progress = 35; color = "#2563EB"; label = "Assigned (35%)";
        } else if (s.contains("refer")) {
            progress = 50; color = "#D97706"; label = "Action Required (Refer Back)";
        }

        LinearLayout w = new LinearLayout(c);
        w.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 6);
        lp.bottomMargin = dp(c, 4);
        w.setLayoutParams(lp);

        TextView tv = makeText(c, "Progress: " + label, 10.5f, "#475569", true, false);
        tv.setPadding(0, 0, 0, dp(c, 4));
        w.addView(tv);

        LinearLayout bar = new LinearLayout(c);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        // With a weight sum of 100 and a fill weight equal to progress, the fill takes exactly
        // that percentage of the bar's width; 65 fills 65 percent, and the rest shows the grey
        // track.
        bar.setWeightSum(100f);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(Color.parseColor("#E2E8F0"));
        barBg.setCornerRadius(dp(c, 6));
        bar.setBackground(barBg);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 7)));

        View fill = new View(c);
        GradientDrawable fillBg = new GradientDrawable();
        fillBg.setColor(Color.parseColor(color));
        fillBg.setCornerRadius(dp(c, 6));
        fill.setBackground(fillBg);
        fill.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, progress));
        bar.addView(fill);
        w.addView(bar);
        return w;
    }

    // ── Titles & Badges ───────────────────────────────
    public static TextView makeSectionTitle(Context c, String title) {
        TextView tv = new TextView(c);
        tv.setText(title);
        tv.setTextColor(Color.parseColor("#0F172A"));
        tv.setTextSize(14.5f);
        tv.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 8);
        lp.bottomMargin = dp(c, 8);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * bg and fg must be colour strings that Color.parseColor accepts. The right margin spaces
     * badges laid out in a horizontal row.
     */
    public static TextView makeBadge(Context c, String text, String bg, String fg) {
        TextView tv = new TextView(c);
        tv.setText(text);
        tv.setTextSize(10);
        tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tv.setTextColor(Color.parseColor(fg));
        tv.setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3));
        GradientDrawable gb = new GradientDrawable();
        gb.setColor(Color.parseColor(bg));
        gb.setCornerRadius(dp(c, 20));
        tv.setBackground(gb);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(c, 6);
        tv.setLayoutParams(lp);
        return tv;
    }

    public static TextView makePriorityBadge(Context c, String priority) {
        // The match ignores case, and null or unrecognised values become the NORMAL badge.
        String p = priority != null ? priority : "Normal";
        if ("Urgent".equalsIgnoreCase(p)) return makeBadge(c, "URGENT", "#FEE2E2", "#DC2626");
        if ("High".equalsIgnoreCase(p)) return makeBadge(c, "HIGH", "#FEF3C7", "#B45309");
        if ("Low".equalsIgnoreCase(p)) return makeBadge(c, "LOW", "#F1F5F9", "#475569");
        return makeBadge(c, "NORMAL", "#E0F2FE", "#0369A1");
    }

    public static TextView makeText(Context c, String text, float sp, String color, boolean bold, boolean mono) {
        TextView tv = new TextView(c);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(Color.parseColor(color));
        // Both flags pick from the fixed typefaces, so a bold monospace label uses the MONOSPACE
        // family with BOLD style.
        tv.setTypeface(mono ? Typeface.MONOSPACE : Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return tv;
    }

    // ── Action Buttons ────────────────────────────────
    public static Button makeButton(Context c, String label, int rId, String color, View.OnClickListener cl) {
        Button btn = new Button(c);
        btn.setText(label);
        btn.setAllCaps(false);
        btn.setTextSize(12f);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextColor(Color.parseColor(color));
        btn.setBackgroundResource(rId);
        // TextView's setMinHeight and View's setMinimumHeight are separate limits, and setting
        // both keeps the button at least 40 dp tall.
        btn.setMinHeight(dp(c, 40));
        btn.setMinimumHeight(dp(c, 40));
        btn.setPadding(dp(c, 10), dp(c, 7), dp(c, 10), dp(c, 7));
        btn.setOnClickListener(cl);
        return btn;
    }

    public static EditText makeInput(Context c, String hint, String pre, boolean multi) {
        EditText et = new EditText(c);
        et.setHint(hint);
        // A null prefill leaves the field empty so that only the hint shows.
        if (pre != null) et.setText(pre);
        et.setTextColor(Color.parseColor("#0F172A"));
        et.setHintTextColor(Color.parseColor("#94A3B8"));
        et.setTextSize(13.5f);
        et.setBackgroundResource(R.drawable.bg_input);
        int p = dp(c, 12);
        et.setPadding(p, dp(c, 10), p, dp(c, 10));
        if (multi) {
            et.setMinLines(3);
            // Multi-line fields start the text at the top-left corner instead of centring it
            // vertically within the three-line minimum.
            et.setGravity(Gravity.TOP | Gravity.START);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(c, 8);
        et.setLayoutParams(lp);
        return et;
    }

    public static LinearLayout makeBtnRow(Context c) {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 6);
        row.setLayoutParams(lp);
        return row;
    }

    public static void addWeighted(LinearLayout row, View child, boolean withGap) {
        // Zero width with weight 1 gives each added child an equal share of the row; callers pass
        // withGap true for every child after the first.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (withGap) lp.leftMargin = dp(row.getContext(), 7);
        child.setLayoutParams(lp);
        row.addView(child);
    }

    // ── Core Client Actions ───────────────────────────
    public static void dialPhone(Context c, String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            Toast.makeText(c, "No phone number available", Toast.LENGTH_SHORT).show();
            return;
        }
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call,
        // so no call permission is involved.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
        c.startActivity(i);
    }

    public static void openWhatsApp(Context c, String phone) {
        // Every non-digit is stripped, so "+91 98765-43210" becomes "919876543210"; a null phone
        // uses the fixed fallback number.
        String num = phone != null ? phone.replaceAll("[^0-9]", "") : "910000000000";
        // A bare ten-digit number gets the 91 prefix, and if stripping left no digits at all, the
        // fallback number is used.
        if (num.length() == 10) num = "91" + num;
        if (num.isEmpty()) num = "910000000000";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + num));
        c.startActivity(i);
    }

    public static void openMaps(Context c, String addr) {
        // Uri.encode escapes spaces and reserved characters so that the address travels intact as
        // the q query value.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q=" + Uri.encode(addr)));
        c.startActivity(i);
    }

    public static void shareText(Context c, String subject, String body) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        // Wrapping in a chooser shows the app picker every time, with the subject as its title.
        c.startActivity(Intent.createChooser(i, subject));
    }

    public static void showConfigBackupDialog(Context c, String hostname, String configText) {
        ScrollView sv = new ScrollView(c);
        TextView tv = new TextView(c);
        // Empty or null config text shows a placeholder in the dialog, while the Copy and Share
        // buttons still pass the original configText.
        tv.setText(configText != null && !configText.isEmpty() ? configText : "No backup data.");
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextSize(11.5f);
        tv.setTextColor(Color.parseColor("#0F172A"));
        tv.setBackgroundColor(Color.parseColor("#F8FAFC"));
        int p = dp(c, 14);
        tv.setPadding(p, p, p, p);
        sv.addView(tv);

        new AlertDialog.Builder(c, R.style.DaldaniaDialogTheme)
                .setTitle("Running Config: " + hostname)
                .setView(sv)
                .setPositiveButton("Copy", (d, w) -> {
                    ClipboardManager cm =
                            (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The hostname becomes the clip's label, and the confirmation toast is shown
                    // even when the clipboard service is missing.
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(hostname, configText));
                    Toast.makeText(c, "Running-config copied!", Toast.LENGTH_SHORT).show();
                })
                .setNeutralButton("Share .txt", (d, w) -> shareText(c, hostname + "_running_config.txt", configText))
                .setNegativeButton("Close", null)
                .show();
    }

    public static void showLocalNotification(Context c, int notifId, String title, String body) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Android O and later drop notifications with no channel, so the channel is created
            // before every post; creating one that already exists does not reset the importance
            // the user chose.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CH_ID, "Daldania Real-Time Alerts", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Real-time incoming tickets, reviews, dispatch, and payout alerts");
                nm.createNotificationChannel(ch);
            }
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_ID)
                    .setSmallIcon(R.drawable.ic_network)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true);
            // Posting again with the same notifId replaces the earlier notification instead of
            // adding another, and any exception ends the call without showing anything.
            nm.notify(notifId, b.build());
        } catch (Exception ignored) {}
    }
}
