package com.renrerix.remotecontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

// Pairing screen: pairs the phone with a TV, or with a TV box (extra "box"), and stores it.
// Views are built in code. The exchange itself is in Pairing; it runs on "BrKPair" threads and
// its results are posted to the main looper. Tests reach the views through the package-private
// fields below.
public class PairActivity extends Activity {
    EditText ip, code;
    TextView status;
    Button scan, pair, validate, open, later;
    LinearLayout found;              // one button per device the scan found

    private TextView title, ipLabel;
    private LinearLayout codeBox;    // code field and validate, shown once the TV shows its code
    private boolean box;             // pairing a box: "_box" labels and box keys
    private Pairing session;         // the open exchange, waiting for the code

    private final Handler ui = new Handler(Looper.getMainLooper());

    private SharedPreferences prefs() { return getSharedPreferences(WebActivity.PREFS, MODE_PRIVATE); }

    // Label of the current role: the "_box" variant when pairing a box (only for keys that have one).
    private String l(String key) { return Lang.t(box ? key + "_box" : key); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Lang.init();
        box = getIntent().getBooleanExtra("box", false);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad, pad, pad);

        title = text(col, "");
        title.setTextSize(22);
        text(col, Lang.t("role_q"));
        RadioGroup roles = new RadioGroup(this);
        RadioButton tv = radio(roles, Lang.t("role_tv")), bx = radio(roles, Lang.t("role_box"));
        roles.check(box ? bx.getId() : tv.getId());
        roles.setOnCheckedChangeListener((g, id) -> { box = id == bx.getId(); applyRole(); });
        col.addView(roles);

        ipLabel = text(col, "");
        ip = new EditText(this);
        ip.setSingleLine();
        ip.setHint(Lang.t("ip_hint"));
        col.addView(ip);
        scan = button(col, "", v -> scan());
        found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        col.addView(found);
        pair = button(col, Lang.t("pair"), v -> pair());
        status = text(col, "");

        codeBox = new LinearLayout(this);
        codeBox.setOrientation(LinearLayout.VERTICAL);
        codeBox.setVisibility(View.GONE);
        code = new EditText(this);
        code.setSingleLine();
        codeBox.addView(code);
        validate = button(codeBox, Lang.t("validate"), v -> validate());
        col.addView(codeBox);

        open = button(col, Lang.t("open_remote"), v -> openRemote());
        open.setVisibility(View.GONE);
        text(col, Lang.t("tip_reboot"));
        later = button(col, Lang.t("pair_later"), v -> {
            prefs().edit().putBoolean(WebActivity.KEY_PAIR_LATER, true).apply();
            openRemote();
        });

        applyRole();
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);
    }

    private TextView text(LinearLayout parent, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        parent.addView(t);
        return t;
    }

    private Button button(LinearLayout parent, String s, View.OnClickListener click) {
        Button bt = new Button(this);
        bt.setText(s);
        bt.setOnClickListener(click);
        parent.addView(bt);
        return bt;
    }

    // RadioGroup needs view ids to keep its buttons exclusive.
    private RadioButton radio(RadioGroup g, String s) {
        RadioButton r = new RadioButton(this);
        r.setId(View.generateViewId());
        r.setText(s);
        g.addView(r);
        return r;
    }

    // Labels of the chosen role, and the IP stored for it.
    private void applyRole() {
        title.setText(l("title"));
        ipLabel.setText(l("ip_label"));
        scan.setText(l("scan"));
        code.setHint(l("code_hint"));
        ip.setText(prefs().getString(box ? WebActivity.KEY_BOX_IP : WebActivity.KEY_IP, ""));
    }

    private void scan() {
        found.removeAllViews();
        status.setText(Lang.t("searching"));
        TvDiscovery.discover(this, 4000, new TvDiscovery.Cb() {
            @Override public void onFound(String fip, String name) {
                ui.post(() -> {
                    status.setText(l("some_found"));
                    button(found, name + " (" + fip + ")", v -> ip.setText(fip));
                });
            }
            @Override public void onDone() {
                ui.post(() -> { if (found.getChildCount() == 0) status.setText(Lang.t("none_found")); });
            }
        });
    }

    // Opens a new exchange (the TV then shows a new code); any previous one is closed first.
    private void pair() {
        String addr = ip.getText().toString().trim();
        if (addr.isEmpty()) return;
        end();
        open.setVisibility(View.GONE);
        status.setText(Lang.t("pairing"));
        new Thread(() -> {
            try {
                SoftCert.init(this);
                Pairing p = new Pairing(addr);
                ui.post(() -> {
                    // Left meanwhile: nobody will type the code.
                    if (isDestroyed()) { p.close(); return; }
                    session = p;
                    status.setText(l("look_tv"));
                    code.setText("");
                    codeBox.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                ui.post(() -> status.setText(Lang.t(errKey(e, false))));
            }
        }, "BrKPair").start();
    }

    // A code that fails its own check keeps the session waiting; otherwise the secret goes out.
    private void validate() {
        Pairing p = session;
        if (p == null) return;
        byte[] secret = p.secret(code.getText().toString().trim());
        if (secret == null) { status.setText(Lang.t("err_code")); return; }
        status.setText(Lang.t("pairing"));
        new Thread(() -> {
            try {
                p.send(secret);
                ui.post(() -> paired(p));
            } catch (Exception e) {
                ui.post(() -> { end(); status.setText(Lang.t(errKey(e, true))); });
            }
        }, "BrKPair").start();
    }

    private void paired(Pairing p) {
        end();
        String name = TvClient.nameFromCN(p.subject);
        if (name == null) name = TvDiscovery.cachedName(p.ip);
        if (name == null) name = Lang.t("tv_generic");
        SharedPreferences.Editor e = prefs().edit();
        if (box) {
            e.putString(WebActivity.KEY_BOX_IP, p.ip).putString(WebActivity.KEY_BOX_NAME, name)
                    .putString(WebActivity.KEY_BOX_FP, p.fp).apply();
        } else {
            e.putString(WebActivity.KEY_IP, p.ip).putString(WebActivity.KEY_NAME, name)
                    .putString(WebActivity.KEY_FP, p.fp).putBoolean("paired", true)
                    .remove(WebActivity.KEY_PAIR_LATER).apply();
            TvLink.get(this).reset();
        }
        status.setText(Lang.t("paired_ok"));
        open.setVisibility(View.VISIBLE);
    }

    // Refused secret: the TV wants a new code. Unreachable or silent TV: no reply.
    private static String errKey(Exception e, boolean secret) {
        if (e instanceof Pairing.Refused) return secret ? "err_code_new" : "err_failed";
        if (e instanceof SocketTimeoutException || e instanceof ConnectException
                || e instanceof NoRouteToHostException) return "err_noreply";
        return "err_failed";
    }

    // Closes the exchange and hides the code field.
    private void end() {
        if (session != null) session.close();
        session = null;
        codeBox.setVisibility(View.GONE);
    }

    private void openRemote() {
        startActivity(new Intent(this, WebActivity.class));
        finish();
    }

    @Override protected void onDestroy() {
        if (session != null) session.close();
        super.onDestroy();
    }
}
