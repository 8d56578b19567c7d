/*
 * Handles a single non-consumable in-app product through the Play Billing Library: connecting,
 * fetching details and price, restoring owned purchases, launching the purchase flow and
 * acknowledging. The Pro flag and the last price are stored in the "brk" preferences, and a
 * boolean resource can force Pro regardless of purchases. Billing calls go through
 * ensureConnected, which starts or reconnects the client before running the action. Results reach
 * the UI only through listeners, each notification posted to the main thread.
 */
package com.renrerix.remotecontrol;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Achat unique non consommable {@link #PRODUCT_ID}.
 * Restaure au démarrage, écoute les achats.
 *
 * Côté UI : ne touche jamais aux vues, expose seulement
 * {@link #isProCached()} et un {@link Listener}.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /** Identifiant du produit. Doit exister dans Play Console avec exactement cet ID. */
    public static final String PRODUCT_ID = "pro_lifetime";

    /**
     * Preference file and keys shared by isProCached, cachedPrice, setPro and queryProduct.
     */
    private static final String PREFS = "brk";
    private static final String KEY_PRO = "pro_unlocked";
    private static final String KEY_PRICE = "pro_price_cache";

    public interface Listener {
        /** État Pro changé (ou restauration terminée). Appelé depuis le thread UI. */
        void onProChanged(boolean isPro);
        /** Prix récupéré (« 9,99 € »). Appelé depuis le thread UI. */
        void onPrice(String formattedPrice);
        /** Code de message court à montrer à l'utilisateur. Appelé depuis le thread UI. */
        void onBillingMessage(String code);
    }

    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private BillingClient client;
    /**
     * Iteration runs on a snapshot, so a listener removed during a callback does not break the
     * loop.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written by the product query callback, read by buy on another call path.
     */
    private volatile ProductDetails productDetails;

    public BillingManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Null is ignored; adding the same listener twice makes it notified twice.
     */
    public void addListener(Listener l) { if (l != null) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Vrai si l'utilisateur n'a PAS besoin de payer : soit la build est la
     * version Famille (brk_pro_unlocked=true), soit l'achat est mémorisé
     * localement ({@link #KEY_PRO}).
     */
    public boolean isProCached() {
        // The resource check short-circuits, so the stored flag is not read in that build.
        if (familyEdition()) return true;
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_PRO, false);
    }

    /** Lu depuis les ressources, false si la ressource manque. */
    private boolean familyEdition() {
        // A missing resource throws and is turned into false.
        try { return activity.getResources().getBoolean(R.bool.brk_pro_unlocked); }
        catch (Exception e) { return false; }
    }

    /** Prix en cache depuis la dernière requête réussie, ou chaîne vide. */
    public String cachedPrice() {
        // Empty until a product query has returned a one-time price.
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PRICE, "");
    }

    /** Démarre la connexion à la facturation et requiert le prix + restaure les achats. */
    public void start() {
        // One client at a time; destroy clears it, so start can run again afterwards.
        if (client != null) return;
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                // On any other code nothing happens here; a later buy or restore tries again
                // through ensureConnected.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProduct();
                    restore(false); // silencieux au démarrage
                }
            }
            @Override public void onBillingServiceDisconnected() {
            }
        });
    }

    /** Ferme la connexion et arrête les rappels. */
    public void destroy() {
        // Cleared first so notifications still queued on the main thread find no listener.
        listeners.clear();
        if (client != null) {
            try { client.endConnection(); } catch (Exception ignored) {}
            client = null;
        }
    }

    /** Lance l'achat. Sur le thread UI. */
    public void buy() {
        Runnable doBuy = () -> {
            ProductDetails details = productDetails;
            if (details == null) {
                // The flow is not launched after this query; the user has to call buy again once
                // details arrive.
                queryProduct(); // relance la requête du produit
                notifyMsg("product_loading");
                return;
            }
            if (details.getOneTimePurchaseOfferDetails() == null) {
                notifyMsg("product_unavailable");
                return;
            }
            BillingFlowParams.ProductDetailsParams params =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build();
            BillingFlowParams flow = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(params)).build();
            // The result of the flow comes back through onPurchasesUpdated.
            client.launchBillingFlow(activity, flow);
        };
        ensureConnected(doBuy);
    }

    /** Restaure (bouton « Restaurer mes achats »). Affiche un message dans tous les cas. */
    public void restore() { restore(true); }


    // ─── DÉTAILS INTERNES ──────────────────────────────────────────────────


    private void restore(boolean showFeedback) {
        // A purchase counts only if it names PRODUCT_ID and is PURCHASED; pending ones are
        // skipped. Finding none calls setPro(false), clearing the stored flag.
        Runnable doRestore = () -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (showFeedback) notifyMsg("restore_failed");
                        return;
                    }
                    boolean found = false;
                    if (purchases != null) {
                        for (Purchase p : purchases) {
                            if (p.getProducts().contains(PRODUCT_ID) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                found = true;
                                acknowledgeIfNeeded(p);
                            }
                        }
                    }
                    setPro(found);
                    if (showFeedback) notifyMsg(found ? "restore_ok" : "restore_none");
                });
        ensureConnected(doRestore);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // A PENDING purchase only produces a message; Pro is set once a later update or restore
        // reports PURCHASED.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) {
                if (!p.getProducts().contains(PRODUCT_ID)) continue;
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    acknowledgeIfNeeded(p);
                    notifyMsg("purchase_ok");
                } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    notifyMsg("purchase_pending");
                }
            }
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The success message is sent at once, before the silent restore has answered.
            restore(false);
            notifyMsg("restore_ok");
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            notifyMsg("purchase_canceled");
        } else {
            notifyMsg("purchase_failed");
        }
    }

    private void queryProduct() {
        // Returns silently when not connected; the callers that need it go through start's setup
        // or ensureConnected.
        if (client == null || !client.isReady()) return;
        QueryProductDetailsParams.Product p = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(p)).build(),
                (result, list) -> {
                    // Guards a null result list before reading its details.
                    List<ProductDetails> details = list == null ? null : list.getProductDetailsList();
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) return;
                    for (ProductDetails d : details) {
                        if (PRODUCT_ID.equals(d.getProductId())) {
                            productDetails = d;
                            ProductDetails.OneTimePurchaseOfferDetails otp = d.getOneTimePurchaseOfferDetails();
                            if (otp != null) {
                                String price = otp.getFormattedPrice(); // ex. "9,99 €"
                                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                        .edit().putString(KEY_PRICE, price).apply();
                                notifyPrice(price);
                            }
                        }
                    }
                });
    }

    private void acknowledgeIfNeeded(Purchase p) {
        // Pro is granted before acknowledgement, so the unlock does not wait on that call.
        setPro(true);
        if (!p.isAcknowledged() && client != null) {
            client.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                    result -> { /* rien à faire : la restauration au démarrage refera la demande. */ });
        }
    }

    private void setPro(boolean pro) {
        // Stored even in the Family build, where listeners still receive true.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRO, pro).apply();
        // La version Famille reste toujours Pro, l'annulation d'un achat Play
        // ne doit pas la relocker.
        final boolean effective = pro || familyEdition();
        // Each listener runs in its own try, so one throwing does not stop the others.
        ui.post(() -> { for (Listener l : listeners) { try { l.onProChanged(effective); } catch (Exception ignored) {} } });
    }

    private void notifyPrice(String price) {
        ui.post(() -> { for (Listener l : listeners) { try { l.onPrice(price); } catch (Exception ignored) {} } });
    }

    private void notifyMsg(String msg) {
        ui.post(() -> { for (Listener l : listeners) { try { l.onBillingMessage(msg); } catch (Exception ignored) {} } });
    }

    /** Garantit qu'on a un client connecté avant un appel à la facturation. */
    private void ensureConnected(Runnable whenReady) {
        // A freshly created client is not ready yet, so a second startConnection follows with a
        // listener that runs the action on success and sends "billing_unavailable" otherwise.
        if (client == null) start();
        if (client != null && client.isReady()) { whenReady.run(); return; }
        if (client == null) return;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) whenReady.run();
                else notifyMsg("billing_unavailable");
            }
            @Override public void onBillingServiceDisconnected() { }
        });
    }
}
