/*
 * Sells one in-app product and shows its purchase state. The stored purchaseStatus selects the
 * layout in initializeView: 0 shows the normal layout, 1 the purchased layout and 2 the pending
 * layout. The price is fetched from the Google Play Developer API only when the status is 0.
 * Either purchase button connects a BillingClient, queries the premium_features product and
 * launches the billing flow. Results come back to onPurchasesUpdated, and handlePurchase routes
 * each purchase by its state. For a purchased item, fetchPurchaseDetails asks the server for the
 * acknowledgement state on a worker thread, and processPurchaseCompletion acknowledges the
 * purchase and opens PaymentDialogActivity. That dialog shows the outcome by index and writes the
 * final preferences and the Firebase record; for failure or cancellation it also resets the
 * categories table.
 */
package com.garlelio.createdictionary.settings;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Utilities;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * A new client is built for each purchase attempt. processPurchaseCompletion also uses this
     * client to acknowledge the purchase and end the connection, so it only works after
     * initiatePurchaseProcess has run.
     */
    BillingClient mBillingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_app);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Chooses the visible layout from the stored status and, for status 0, starts the price
        // fetch.
        initializeView();

        //Set click listeners
        findViewById(R.id.purchase_button).setOnClickListener(view -> initiatePurchaseProcess());
        // The pending layout's button restarts the same billing flow, so the user can retry.
        findViewById(R.id.purchase_pending_button).setOnClickListener(view -> initiatePurchaseProcess());
    }

    private void fetchAppPrice() {
        // The handler delivers the price string to the thread that created it, so the views are
        // not touched from OkHttp's callback thread.
        Handler h = new Handler(message -> {
            TextView priceView = findViewById(R.id.price_text_view);
            priceView.setText((String) message.obj);
            findViewById(R.id.lifetime_text_view).setVisibility(View.VISIBLE);
            return false;
        });
        // The access token arrives in the message data under "token" and is appended to the
        // request URL as the access_token query parameter.
        Thread thread = new Thread(() -> Utilities.generateAccessToken(message -> {
            Request request = new Request.Builder().url("https://androidpublisher.googleapis.com/androidpublisher/v3/" +
                    "applications/com.example.createdictionary/inappproducts/premium_features" +
                    "?access_token="+ message.getData().getString("token")).build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                }

                @Override
                public void onResponse(@NotNull Call call,@NotNull  Response response) throws IOException {
                    try {
                        Locale currentLocale = getResources().getConfiguration().locale;
                        JSONObject data = new JSONObject(response.body().string());
                        JSONObject prices = data.getJSONObject("prices");
                        String price;
                        // The locale's country code selects the price entry. For example, an en_US
                        // locale looks up "US"; a priceMicros of "4990000" divided by 1000000.0
                        // gives 4.99, formatted as "4.99" followed by a space and that entry's
                        // currency field.
                        if(prices.has(currentLocale.getCountry())){
                            String priceStr = new DecimalFormat("0.00").format(Long.parseLong(prices.getJSONObject(currentLocale.getCountry()).getString("priceMicros"))/1000000.0)
                                    + " " + prices.getJSONObject(currentLocale.getCountry()).getString("currency");
                            price = priceStr;
                        }
                        else
                            price = "4.99 USD";
                        // message.obj carries the price string to the handler above.
                        h.sendMessage(Message.obtain(h, 0, price));
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }

                }
            });
            return false;
        }));
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    private void initializeView() {
        View normalLayout = findViewById(R.id.normal_layout);
        View premiumLayout = findViewById(R.id.purchased_layout);
        View purchasePendingLayout = findViewById(R.id.pending_layout);

        // A status that was never stored reads as 0. Any value other than 0, 1 or 2 leaves the
        // visibilities as the layout defines them.
        int purchaseStatus = Utilities.getSharedPreferences(this).getInt("purchaseStatus", 0);
        switch (purchaseStatus) {
            case 0:
                normalLayout.setVisibility(View.VISIBLE);
                premiumLayout.setVisibility(View.GONE);
                purchasePendingLayout.setVisibility(View.GONE);
                fetchAppPrice();
                break;
            case 1:
                premiumLayout.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.GONE);
                purchasePendingLayout.setVisibility(View.GONE);
                break;
            case 2:
                purchasePendingLayout.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.GONE);
                premiumLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void initiatePurchaseProcess() {
        // Registering this activity as the listener sends purchase results to onPurchasesUpdated.
        // enablePendingPurchases lets a PENDING state be reported.
        mBillingClient = BillingClient.newBuilder(PurchaseActivity.this).setListener(this)
                .enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){

                    List<String> skuList = new ArrayList<>();
                    skuList.add("premium_features");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    // The billing flow is launched for each SkuDetails the query returns. Nothing
                    // happens if setup did not report OK.
                    mBillingClient.querySkuDetailsAsync(params.build(), (billingResult1, skuDetailsList) -> {
                        for(SkuDetails skuDetails: skuDetailsList){
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            mBillingClient.launchBillingFlow(PurchaseActivity.this, flowParams);
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * A PENDING purchase shows dialog 1 and stores status 2 along with its token. PURCHASED goes
     * on to the server check. UNSPECIFIED_STATE shows dialog 2 and resets the stored status and
     * token.
     */
    private void handlePurchase(Purchase purchase) {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
        {
            startActivity(new Intent(this, PaymentDialogActivity.class).putExtra("index", 1));
            Utilities.getSharedPreferences(this).edit().putInt("purchaseStatus", 2)
                    .putString("purchaseToken", purchase.getPurchaseToken()).apply();
        }
        else if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            processPurchaseCompletion(purchase);
        }
        else if(purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            startActivity(new Intent(this, PaymentDialogActivity.class).putExtra("index", 2));
            Utilities.getSharedPreferences(this).edit().putInt("purchaseStatus", 0)
                    .remove("purchaseToken").apply();
        }
    }

    private void processPurchaseCompletion(Purchase purchase) {
        //Acknowledge purchase
        Handler.Callback acknowledgeCallback = message -> {
            // The value comes from the server's acknowledgementState, which fetchPurchaseDetails
            // stores under "acknowledged".
            int acknowledgeState = message.getData().getInt("acknowledged");
            // If purchase not acknowledged yet
            if(acknowledgeState == 0) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // The acknowledgement is sent with no result listener, and the connection is
                // closed right away. Dialog 0 receives the token so that it can store it.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, null);
                mBillingClient.endConnection();
                // Once acknowledged, display purchase confirmation
                startActivity(new Intent(this, PaymentDialogActivity.class).putExtra("index", 0)
                        .putExtra("token", purchase.getPurchaseToken()));
            } else{
                // A purchase the server already reports as acknowledged is shown with dialog index
                // 2.
                startActivity(new Intent(this, PaymentDialogActivity.class).putExtra("index", 2));
            }
            return false;
        };
        // The callback is invoked directly from the network response callback, not through a
        // Handler, so it runs on that callback's thread.
        PurchaseActivity.fetchPurchaseDetails(purchase.getPurchaseToken(), acknowledgeCallback);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Only an OK result with a non-null list is handled purchase by purchase. Any other result
        // shows dialog 2 and resets the status.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            for(Purchase purchase: purchases)
                handlePurchase(purchase);
        else {
            startActivity(new Intent(this, PaymentDialogActivity.class).putExtra("index", 2));
            Utilities.getSharedPreferences(this).edit().putInt("purchaseStatus", 0)
                    .remove("purchaseToken").apply();
        }

        // For a completed purchase, the status is written only when PaymentDialogActivity opens
        // after the server check, so this refresh may still show the previous layout.
        initializeView();
    }

    /**
     * Static so a stored token can be checked from elsewhere. The callback's message carries
     * "state" from purchaseState and "acknowledged" from acknowledgementState. If the request
     * fails or the JSON lacks those fields, the callback is never called.
     */
    public static void fetchPurchaseDetails(String purchaseToken, Handler.Callback callback) {
        Thread thread = new Thread(() -> {
            // The message and bundle are created once per call and are filled only when the
            // response arrives.
            Message message = new Message();
            Bundle bundle = new Bundle();
            Utilities.generateAccessToken(message1 -> {
                String accessToken = message1.getData().getString("token");
                Request request = new Request.Builder().url("https://androidpublisher.googleapis.com/androidpublisher/v3/" +
                        "applications/com.example.createdictionary/purchases/products/premium_features/tokens/"+ purchaseToken +
                        "?access_token=" + accessToken).build();

                OkHttpClient client = new OkHttpClient();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        e.printStackTrace();
                    }

                    // Fetch purchase state and acknowledgement state of the product
                    @Override
                    public void onResponse(@NotNull Call call,@NotNull  Response response) throws IOException {
                        try {
                            JSONObject data = new JSONObject(response.body().string());
                            bundle.putInt("state", data.getInt("purchaseState"));
                            bundle.putInt("acknowledged", data.getInt("acknowledgementState"));
                            message.setData(bundle);
                            callback.handleMessage(message);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }

                    }
                });
                return false;
            });
        });
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }


    public static class PaymentDialogActivity extends AppCompatActivity{

        /**
         * mIndex picks the same position in all three arrays: 0 congratulations, 1 payment
         * pending, 2 failed, 3 cancelled.
         */
        int mIndex;
        int[] mHeaders = {R.string.congratulations, R.string.payment_pending,
                R.string.purchase_failed, R.string.purchase_cancelled};
        int[] mTexts = {R.string.congratulations_subtext, R.string.payment_pending_dialog_subtext,
                R.string.purchase_failed_subtext, R.string.purchase_cancelled_subtext};
        int[] mIcons = {R.drawable.premium_intro_icon, R.drawable.pending_payment_icon,
                R.drawable.sad_emoji_icon, R.drawable.void_purchase_icon};

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.center_icon_dialog);

            // A missing extra defaults to 2, the failed dialog, which also clears the premium
            // state below.
            mIndex = getIntent().getIntExtra("index", 2);

            // Both the disk and memory caches are skipped for this icon.
            Glide.with(this)
                    .load(mIcons[mIndex])
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into((ImageView) findViewById(R.id.image_view));

            // This listener is replaced at the end of onCreate by one that calls onBackPressed.
            findViewById(R.id.watch_button).setOnClickListener(view -> finish());
            ((TextView)findViewById(R.id.header)).setText(getString(mHeaders[mIndex]));
            ((TextView)findViewById(R.id.sub_text)).setText(getString(mTexts[mIndex]));
            ((Button)findViewById(R.id.watch_button)).setText(getString(R.string.ok));

            // Index 0 stores the premium flag, status 1 and the token locally, then writes the
            // token under users/<uid>/premium. online_premium_saved is set only after that write
            // succeeds. Index 1 writes nothing.
            if(mIndex==0){
                // If congratulations dialog is being shown, save purchase status
                Utilities.getSharedPreferences(this).edit().putBoolean("isPremium", true)
                        .putInt("purchaseStatus", 1)
                        .putString("purchaseToken", getIntent().getStringExtra("token")).apply();
                // Save online information about purchase
                Utilities.getFirebaseDatabase().getReference().child("users")
                        .child(Utilities.getUid()).child("premium")
                        .setValue(getIntent().getStringExtra("token"))
                        .addOnSuccessListener(task -> Utilities.getSharedPreferences(PaymentDialogActivity.this).edit()
                                .putBoolean("online_premium_saved", true).apply());
            } else if(mIndex == 2 || mIndex == 3){
                // If cancelled or failed purchase was being processed
                Utilities.getSharedPreferences(this).edit().putBoolean("isPremium", false)
                        .putInt("purchaseStatus", 0).remove("purchaseToken").apply();
                // Remove online information about purchase.
                Utilities.getFirebaseDatabase().getReference().child("users")
                        .child(Utilities.getUid()).child("premium").setValue(null);
                //Restore default categories
                SQLiteDatabase db = DatabaseHelper.getInstance(PaymentDialogActivity.this).getWritableDatabase();
                // Clearing the table first drops any categories the user added. It is then
                // refilled with the twelve default categories.
                db.execSQL("DELETE FROM '_word_categories'");
                db.execSQL("INSERT INTO '_word_categories' ('category')" +
                        " VALUES ('Verb'), ('Noun'), ('Adjective'), ('Adverb'), ('Phrase')," +
                        " ('Idiom'), ('Clause'), ('Preposition'), ('Conjunction')," +
                        " ('Interjection'), ('Pronoun'), ('Prefix');");
            }

            findViewById(R.id.watch_button).setOnClickListener(view -> onBackPressed());
        }

        @Override
        public void onBackPressed() {
            // The congratulations and cancelled dialogs restart MainActivity as a new task, which
            // clears the back stack. The other dialogs just close.
            if(mIndex==0 || mIndex==3){
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }else
                super.onBackPressed();
        }
    }
}
