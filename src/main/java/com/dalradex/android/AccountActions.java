/*
 * Runs the redeem-code flow and the account-page hand-offs for the main activity. redeem posts the
 * entered code to a preview endpoint, and review shows what the code grants and collects consent
 * if a plan would be replaced. It then posts the body from confirmation and asks the app to
 * refresh. Every call goes through request, which runs on the app's worker, holds the app-wide
 * busy flag so only one call is in flight, and hands results back on the main thread. The account
 * owner id is taken before each call and compared again afterwards, so a response is dropped if
 * the signed-in user changed in between.
 */
package com.dalradex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class AccountActions {
    /**
     * A callback may throw; request catches the exception and shows the generic request_failed
     * message instead.
     */
    interface Result { void accept(JSONObject data) throws Exception; }

    final MainActivity activity;
    final DalraDexApp app;

    AccountActions(MainActivity activity) {
        this.activity = activity;
        app = (DalraDexApp) activity.getApplication();
    }
    /**
     * Indexes the three strings by Texts.language, so that must return 0 for zh, 1 for en or 2 for
     * fr. Any other value throws ArrayIndexOutOfBoundsException.
     */
    String t(String zh, String en, String fr) {
        return new String[]{zh, en, fr}[Texts.language(activity)];
    }

    /**
     * Results come back later on the main thread, so dialogs are shown only while the activity is
     * neither finishing nor destroyed.
     */
    boolean alive() { return !activity.isFinishing() && !activity.isDestroyed(); }
    void message(String text) {
        if (alive()) new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(Texts.get(activity, "close"), null).show();
    }

    /**
     * Callers get no callback at all when the call is skipped because another one is busy or
     * nobody is signed in.
     */
    void request(String method, String path, JSONObject body, Result success) {
        if (app.busy || app.account == null) return;
        // Setting busy and notifying the UI before handing off lets the screen reflect the pending
        // call at once and blocks a second request until this one finishes.
        app.busy = true; app.error = ""; app.notifyUi();
        app.worker.execute(() -> {
            try {
                JSONObject data = app.api.request(method, path, body);
                // busy is cleared before the callback runs, so a callback can start the next
                // request, as review does. The callback is skipped if the activity has gone.
                app.main.post(() -> { app.busy = false; app.notifyUi(); if (alive()) { try { success.accept(data); } catch (Exception ignored) { message(Texts.get(activity, "request_failed")); } } });
            } catch (Exception error) {
                // handle sets app.error, which the posted message then turns into user text.
                app.handle(error);
                app.main.post(() -> { app.busy = false; app.notifyUi(); message(Texts.error(activity, app.error)); });
            }
        });
    }
    /**
     * Dialog buttons exist only once the dialog has been shown, so this runs after show(), and a
     * missing button is skipped.
     */
    void style(AlertDialog dialog) {
        float scale = activity.getResources().getDisplayMetrics().density;
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xfff7f5ed); panel.setCornerRadius(26 * scale);
        dialog.getWindow().setBackgroundDrawable(panel);
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setAllCaps(false);
                button.setTextColor(0xff173e50);
                GradientDrawable background = new GradientDrawable();
                background.setColor(which == DialogInterface.BUTTON_POSITIVE ? 0xffff9a80 : 0xffebf2f6);
                background.setCornerRadius(16 * scale);
                button.setBackground(background);
                int h = (int) (18 * scale), v = (int) (12 * scale);
                button.setPadding(h, v, h, v);
            }
        }
    }

    /**
     * Builds a single-line code field inside a dialog whose positive button asks for a preview
     * rather than redeeming.
     */
    void redeem() {
        EditText input = new EditText(activity);
        input.setTextColor(0xff173e50);
        input.setPadding(24,20,24,20);
        GradientDrawable field = new GradientDrawable();
        field.setColor(0xffffffff); field.setCornerRadius(16 * activity.getResources().getDisplayMetrics().density);
        input.setBackground(field);
        input.setSingleLine(true);
        input.setHint(t("输入兑换码", "Enter your code", "Saisissez votre code"));
        // Caps input at 128 characters and turns off autofill and saved instance state, so the
        // code is neither suggested nor restored after recreation.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setSaveEnabled(false);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(t("兑换套餐或流量", "Redeem a plan or data", "Échanger un code"))
                .setMessage(t("先查看兑换内容，再确认使用。", "Review the reward before confirming.", "Vérifiez le contenu avant de confirmer."))
                .setView(input)
                .setNegativeButton(Texts.get(activity, "close"), null)
                .setPositiveButton(t("查看内容", "Review code", "Vérifier"), null).create();
        // Replacing the button's click listener after show keeps the dialog open on empty input or
        // a failed request. A listener given to the builder would dismiss it on every tap.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String code = input.getText().toString().trim();
            if (code.isEmpty()) {
                input.setError(t("请输入兑换码", "Enter a code", "Saisissez un code")); return;
            }
            // request repeats this check, but returning here also skips building the body while a
            // call is already running.
            if (app.busy) return;
            try {
                JSONObject body = new JSONObject().put("code", code);
                // The owner is captured before the request so review can drop the preview if the
                // account changed before the response arrived.
                String owner = owner();
                request("POST", "me/redemptions/preview", body, data -> {
                    input.setText("");
                    dialog.dismiss();
                    review(code, data, owner);
                });
            } catch (Exception ignored) { message(Texts.get(activity, "request_failed")); }
        }));
        dialog.show();
        style(dialog);
    }

    /**
     * Returns an empty string when no one is signed in or the account has no user object, since
     * optString yields an empty string for a missing id.
     */
    String owner() {
        JSONObject user = app.account == null ? null : app.account.optJSONObject("user");
        return user == null ? "" : user.optString("id");
    }

    /**
     * Builds the redemption body from a preview. For example, a preview with reward kind "plan",
     * current_entitlement {"id":"e1"} and traffic_cycle 7, with replace true, gives
     * expected_entitlement_id "e1", expected_traffic_cycle 7 and replace_current true. A traffic
     * reward still sends the current id but sets replace_current false. A missing traffic_cycle
     * throws JSONException.
     */
    static JSONObject confirmation(String code, JSONObject preview, boolean replace) throws Exception {
        JSONObject current = preview.optJSONObject("current_entitlement");
        boolean needsReplace = preview.getJSONObject("reward").getString("kind").equals("plan")
                && current != null;
        // review keeps the confirm button disabled until consent is checked, so this exception is
        // a second guard; the click handler turns it into request_failed.
        if (needsReplace && !replace) throw new IllegalArgumentException("replacement consent required");
        return new JSONObject().put("code", code)
                .put("expected_entitlement_id", current == null ? "" : current.getString("id"))
                .put("expected_traffic_cycle", preview.getLong("traffic_cycle"))
                .put("replace_current", needsReplace && replace);
    }

    void review(String code, JSONObject data, String owner) throws Exception {
        // Drops the preview if a different user, or nobody, is signed in now.
        if (!owner.equals(owner())) return;
        if (data.optBoolean("already_redeemed")) {
            message(t("此码已经兑换过，权益不会重复发放。", "This code was already redeemed.", "Ce code a déjà été utilisé."));
            return;
        }
        JSONObject reward = data.getJSONObject("reward");
        JSONObject plan = reward.optJSONObject("plan");
        // Uses the same rule as needsReplace in confirmation; the two must stay in step or consent
        // and the request body will disagree.
        boolean replace = reward.getString("kind").equals("plan") && data.optJSONObject("current_entitlement") != null;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(p, 0, p, 0);
        TextView summary = new TextView(activity);
        summary.setTextSize(16);
        summary.setTextColor(0xff173e50);
        String text;
        // Validity is picked in order: beta period, then months, then days, then no expiry. A plan
        // with validity_months 0 and validity_days 30 shows "30 days from activation".
        if (plan != null) {
            text = plan.optString("name") + "\n"
                    + t("流量额度：", "Data allowance: ", "Volume : ")
                    + (plan.optBoolean("quota_unlimited") ? Texts.get(activity, "unlimited") : MainActivity.formatBytes(plan.optString("quota_bytes"))) + "\n"
                    + (plan.optString("validity_mode").equals("beta_period") ? Texts.get(activity, "beta_validity")
                    : plan.optInt("validity_months") > 0 ? plan.optInt("validity_months") + t(" 个月，自激活起", " months from activation", " mois après activation")
                    : plan.optInt("validity_days") > 0 ? plan.optInt("validity_days") + t(" 天，自激活起", " days from activation", " jours après activation")
                    : Texts.get(activity, "no_expiry"))
                    + "\n" + t("一次兑换，不自动续费。", "One-time redemption; no automatic renewal.", "Échange unique, sans renouvellement automatique.");
        } else {
            // A non-plan reward is treated as data. The standalone_traffic flag chooses between a
            // no-expiry pack and data added to the current cycle.
            text = MainActivity.formatBytes(reward.optString("traffic_bytes")) + "\n"
                    + t(data.optBoolean("standalone_traffic") ? "独立流量包，无到期日，用完为止。" : "仅增加本期流量，不延长套餐有效期。",
                            data.optBoolean("standalone_traffic") ? "Standalone data, no expiry; valid until used." : "Adds data this cycle; does not extend validity.",
                            data.optBoolean("standalone_traffic") ? "Volume autonome sans expiration." : "Ajoute du volume au cycle sans prolonger la validité.");
        }
        if (data.optBoolean("pending_checkout")) {
            text += "\n" + t("此兑换不会支付已有待付款订单。", "This does not pay any pending order.", "Cet échange ne paie aucune commande en attente.");
        }
        summary.setText(text);
        layout.addView(summary);
        CheckBox consent = new CheckBox(activity);
        consent.setText(t("我确认替换当前套餐，旧额度不结转。", "Replace my current plan; unused data does not carry over.", "Remplacer mon forfait sans reporter le volume restant."));
        // The checkbox is always created but only shown when replace is true. When it is hidden it
        // stays unchecked, so confirmation receives false exactly when no replacement is involved.
        if (replace) layout.addView(consent);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(t("确认兑换内容", "Confirm reward", "Confirmer le contenu"))
                .setView(layout)
                .setNegativeButton(Texts.get(activity, "close"), null)
                .setPositiveButton(t("确认兑换", "Confirm redemption", "Confirmer"), null).create();
        dialog.setOnShowListener(shown -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The confirm button starts disabled only when consent is needed, and afterwards
            // follows the checkbox state.
            button.setEnabled(!replace);
            consent.setOnCheckedChangeListener((boxView, checked) -> button.setEnabled(checked));
            button.setOnClickListener(view -> {
                // The owner is checked again at tap time because the account may change while the
                // dialog is open.
                if (!owner.equals(owner()) || app.busy) return;
                try {
                    request("POST", "me/redemptions", confirmation(code, data, consent.isChecked()), result -> {
                        dialog.dismiss();
                        message(t("兑换成功，正在更新套餐用量。", "Redeemed. Refreshing your plan and usage.", "Code utilisé. Actualisation du forfait."));
                        // refresh runs after the success message so plan and usage reflect the
                        // redemption.
                        app.refresh();
                    });
                } catch (Exception ignored) { message(Texts.get(activity, "request_failed")); }
            });
        });
        dialog.show();
        style(dialog);
    }

    void plans() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AccountApi.ORIGIN + "/account.html#/app/plans")));
        } catch (Exception ignored) { message(Texts.get(activity, "request_failed")); }
    }
    /**
     * The plan id must be 1 to 40 characters of lowercase letters, digits, underscore or hyphen,
     * and the cycle must be one of three fixed terms, so nothing else can enter the URL fragment.
     * For example, "basic_1" with "annual" gives ORIGIN plus
     * "/account.html#/app/plans?plan=basic_1&term=annual".
     */
    static String purchaseUrl(String planID, String cycle) {
        if (!planID.matches("[a-z0-9_-]{1,40}")
                || (!cycle.equals("one_month") && !cycle.equals("recurring") && !cycle.equals("annual"))) {
            throw new IllegalArgumentException("Invalid offer");
        }
        return AccountApi.ORIGIN + "/account.html#/app/plans?plan=" + planID + "&term=" + cycle;
    }
}
