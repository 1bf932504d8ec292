/*
 * Runs a purchase of one in-app product, whose id arrives as the "what_item" extra, then registers
 * the payment with the server and hands a result code back to the caller. onCreate connects the
 * billing client. Once connected, it fetches the product's details, which starts the purchase
 * dialog, and it also consumes any purchases of this type still held. onPurchasesUpdated consumes
 * each bought purchase and posts the payment to the server. The server reply, a cancel and the
 * billing errors all become messages on the shared handler, which sets the result (901, 902 or
 * 909) and finishes; mInAppErrorCode carries the failing code into the error toast.
 */
package net.pelrolix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import insedu.apiclass.PelrolixConfig;

import java.util.ArrayList;
import java.util.List;

import net.pelrolix.R;
import net.pelrolix.util.CLog;
import net.pelrolix.util.PelrolixUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class WarPaymentInAppActivity extends Activity implements PurchasesUpdatedListener {

    /**
     * Result codes passed to setResult for the launching activity: 901 only after the server
     * answers with result 0, and 902 for a user cancel or a server failure.
     */
    private final int REQ_WAR_PAY_IS_SUCCESS = 901;
    private final int REQ_WAR_PAY_IS_FAIL = 902;
    private static final int PURCHASE_MSG_CONTENT = 9002;

    private BillingClient mBillingClient;
    private List<SkuDetails> mSkuDetailsList_item;
    /**
     * Holds the product id from the intent; it is both the single SKU queried and the key purchase
     * uses to pick which SkuDetails to buy.
     */
    private String whatItem; // what eduItem is purchased
    private String skuId;

    private final String PAYLOAD_STRING = "msg_purchase_1234";

    /**
     * Only formatted into the war_107 toast when message 1 is handled.
     */
    private int mErrorCode = 0; // 오류코드. 토스트 메시지에 같이 표시됨.
    private ConsumeResponseListener mConsumeListener;

    // IN APP
    private final int REQ_WAR_PAY_IS_ERROR = 909;
    /**
     * Last failing code, shown in the war_165 toast by message 60. Billing response codes are
     * stored as they come, while the negative values mark local steps: -70 a lost connection, -61
     * a failed product query, -62 a null product list and -60 an empty one.
     */
    private int mInAppErrorCode = -50;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();
        this.whatItem = receivedIntent.getStringExtra("what_item");

        // Registering this activity as the listener routes every launchBillingFlow outcome to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build(); // Specifying enablePendingPurchases() is mandatory for in-app item purchases

        // Connecting is asynchronous, so the product lookup and the purchase are started from the
        // setup callback rather than straight after this call.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    CLog.d("ijk_inapp_3", "구글 결제 서버에 접속을 성공하였습니다.");

                    // The purchase dialog is chained from here: the details query calls purchase
                    // when its answer arrives.
                    getSkuDetailList();
                    // Purchases still held from earlier runs are consumed here so the same product
                    // can be bought again. A pending one, not yet in the PURCHASED state, is only
                    // logged.
                    List<Purchase> list_item = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();  //어차피 inapp
                    CLog.d("ijk_inapp_3", "소모 안된 상품 검색 - list_item is " + list_item);

                    for (int i = 0; i < list_item.size(); i++) {
                        Purchase p = list_item.get(i);
                        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            CLog.d("ijk_inapp_3", "카드사 승인중인 결제 또는 결제 보류중");

                        } else{
                            CLog.d("ijk_inapp_3", "결제 승인된 경우. 바로 handlePurchase 실행");
                            handlePurchase(p);
                        }

                    }
                } else{
                    CLog.d("ijk_inapp_3", "구글 결제 서버 접속에 실패하였습니다.\n오류코드: " + billingResult.getResponseCode());
                    // Keeps the library's own response code so the toast shows it.
                    mInAppErrorCode = billingResult.getResponseCode();

                    Message msg = handler.obtainMessage();
                    msg.what = 60;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                CLog.d("ijk_inapp_3", "구글 결제 서버와 접속이 끊어졌습니다.");
                // Any disconnect ends the activity through message 60, with -70 as the shown code.
                mInAppErrorCode = -70;

                Message msg = handler.obtainMessage();
                msg.what = 60;
                handler.sendMessage(msg);
            }
        });
        // One listener serves every consume call. A success is only logged, while a failure stores
        // the response code and ends the activity through message 60.
        mConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    CLog.d("ijk_inapp_3",
                            "상품을 성공적으로 소모하였습니다. 소모된 상품 => " + purchaseToken);

                } else {
                    CLog.d("ijk_inapp_3",
                            "상품 소모에 실패하였습니다. 오류코드 (" + billingResult.getResponseCode()
                                    + "), 대상 상품 코드: " + purchaseToken);
                    mInAppErrorCode = billingResult.getResponseCode();
                    Message msg = handler.obtainMessage();
                    msg.what = 60;
                    handler.sendMessage(msg);
                }
            }
        };
    }

    /**
     * Asks the billing library for the details of the single requested product. On a good answer
     * it stores the list and calls purchase, so the dialog opens without any user step in between.
     */
    private void getSkuDetailList() { // 상품코드로 상품정보를 받아오는 작업.
        List<String> skuList = new ArrayList<>();
        skuList.add(this.whatItem);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {

                        // Each of the three failure branches sets its own code, posts message 60
                        // and returns before any purchase starts.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            CLog.d("ijk_inapp_3", "(인앱) 상품 정보를 가지고 오던 중 오류가 발생했습니다.\n오류코드: "
                                    + billingResult.getResponseCode());
                            mInAppErrorCode = -61;
                            Message msg = handler.obtainMessage();
                            msg.what = 60;
                            handler.sendMessage(msg);
                            return;
                        }
                        if (skuDetailsList == null) {
                            CLog.d("ijk_inapp_3", "(인앱) 상품 정보가 존재하지 않습니다.");
                            mInAppErrorCode = -62;
                            Message msg = handler.obtainMessage();
                            msg.what = 60;
                            handler.sendMessage(msg);

                            return;
                        }

                        CLog.d("ijk_inapp_3", "(인앱) 응답 받은 데이터 숫자: " + skuDetailsList.size());
                        if (skuDetailsList.size() == 0) {
                            mInAppErrorCode = -60;
                            Message msg = handler.obtainMessage();
                            msg.what = 60;
                            handler.sendMessage(msg);

                            return;
                        }

                        for (int i = 0; i < skuDetailsList.size(); i++) {
                            SkuDetails skuDetails = skuDetailsList.get(i);
                            CLog.d("ijk_inapp_3", skuDetails.getSku() + ": " + skuDetails.getTitle() + ", " + skuDetails.getPrice());
                            CLog.d("ijk_inapp_3", skuDetails.getOriginalJson());

                        }
                        // purchase reads this field instead of a parameter, so the list must be
                        // stored before the call below.
                        mSkuDetailsList_item = skuDetailsList;
                        purchase(whatItem);
                    }
                });
    }

    /**
     * Searches the fetched details for the entry whose SKU equals edu_item and launches the
     * billing dialog with it. If no details list has been fetched yet, nothing happens.
     */
    public void purchase(String edu_item) {
        SkuDetails targetSku = null;
        if (mSkuDetailsList_item != null) {
            for (int i = 0; i < mSkuDetailsList_item.size(); i++) {
                if (mSkuDetailsList_item.get(i).getSku().equals(edu_item)) {
                    targetSku = mSkuDetailsList_item.get(i);
                    break;
                }
            }
            // The outcome of the dialog is not returned here; it arrives later in
            // onPurchasesUpdated.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(targetSku)
                    .build();
            mBillingClient.launchBillingFlow(WarPaymentInAppActivity.this, flowParams); // 결제창 보여줌.
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        // Only an OK code with a non-null list counts as a completed purchase; USER_CANCELED and
        // every other code take the two branches below.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

            CLog.d("ijk_inapp_3", "결제에 성공했으며, 아래에 구매한 상품들이 나열됨. purchases size is " + purchases.size());

            for (Purchase purchase : purchases) {
                CLog.d("ijk_inapp_3", "결제 완료됨. 그리고 handlePurchases: " + purchases);
                handlePurchase(purchase);
            }
            // Registration is sent once per successful update. It starts after the consume calls
            // are issued but does not wait for them to finish.
            callRegPaymentToServer();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            CLog.d("ijk_inapp_3", "사용자에 의해 결제취소");
            Message msg = handler.obtainMessage();
            // A cancel ends with the fail result and no toast.
            msg.what = 2;
            handler.sendMessage(msg);
        } else {
            // Handle any other error codes.
            CLog.d("ijk_inapp_3", "결제가 취소 되었습니다. 종료코드: " + billingResult.getResponseCode());
            mInAppErrorCode = billingResult.getResponseCode();

            Message msg = handler.obtainMessage();
            msg.what = 60;
            handler.sendMessage(msg);
            billingResult.getResponseCode();   // fail.
        }
    }

    void handlePurchase(Purchase purchase) {
        ConsumeParams consumeParams;
        // Only a completed purchase is consumed, which lets the product be bought again; a pending
        // purchase is left as it is.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Consume the purchase so it can be purchased again
            consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.consumeAsync(consumeParams, mConsumeListener);

        } else {
            purchase.getPurchaseState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Funnels billing and HTTP callbacks into a single place that shows any toast, sets the
     * activity result and finishes. Message 3 is the only path that reports success.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) { // 오류 발생....
                // Formats mErrorCode into the war_107 string resource.
                String msgForShow = String.format(getString(R.string.war_107), mErrorCode);

                Toast.makeText(getApplicationContext(), msgForShow, Toast.LENGTH_SHORT).show();
                setResult(REQ_WAR_PAY_IS_FAIL);
                finish();
            } else if (msg.what == 2) { // 사용자가 결제 취소한 경우.
                setResult(REQ_WAR_PAY_IS_FAIL);
                finish();

            } else if (msg.what == 3) { // 정상적으로 완료.
                setResult(REQ_WAR_PAY_IS_SUCCESS); // 결과 가져가기
                finish();
            } else if (msg.what == 50) { // 서버 등록 실패
                CLog.d("ijk_billing_test", "Server connection error!!!!");
                Toast.makeText(getApplicationContext(), "Server connection error!!!!", Toast.LENGTH_SHORT).show();
                setResult(REQ_WAR_PAY_IS_FAIL);
                finish();
            } else if  (msg.what == 60) { // 인앱 결제 과정상에서 오류 발생!!
                // The stored code fills the war_165 format string; for example, an empty product
                // list shows -60 and a refused consume shows the library's response code.
                String msgForShow = String.format(getString(R.string.war_165), mInAppErrorCode);

                Toast.makeText(getApplicationContext(), msgForShow, Toast.LENGTH_SHORT).show();

                setResult(REQ_WAR_PAY_IS_ERROR);
                finish();


            }
        }
    };

    /**
     * Receives the server's answer to the payment registration posted by callRegPaymentToServer. A
     * transport failure maps to message 50.
     */
    public class responseForRegPayment extends TextHttpResponseHandler {
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Message msg = handler.obtainMessage();
            msg.what = 50;
            handler.sendMessage(msg);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            try {
                int result = 0;
                JSONObject object = new JSONObject(responseString);
                // The body must be JSON with an integer "result": 0 maps to message 3 (success),
                // and any other value maps to message 50.
                result = object.getInt("result");
                Message msg = handler.obtainMessage();
                if (result == 0) {
                    // 정상적으로 Registraion 작업까지 마무리 된 경우.
                    msg.what = 3;
                    handler.sendMessage(msg);
                } else {
                    // 서버쪽에서 오류가 난 경우.
                    msg.what = 50;
                    handler.sendMessage(msg);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds the registration POST from global config: the current education item's code and
     * price, the session code, and encrypted price and use-limit values. The test-mode flag
     * chooses the endpoint.
     */
    private void callRegPaymentToServer() {

        CLog.d("ijk_billing_test", "callRegPaymentToServer!!!");
        RequestParams params = new RequestParams();
        final AsyncHttpClient client = new AsyncHttpClient();

        // The index of the current education item selects both the edu_code and the price that are
        // sent.
        int index = PelrolixConfig.instance().getGlobalCP().g_EduListIndex;
        params.put("type", "regPaymentInfoForSelfGuide");
        params.put("edu_code", PelrolixConfig.instance().getGlobalEC().get(index).g_edu_code);
        params.put("user_code", PelrolixConfig.instance().getGlobalUC().g_session_code);

        String eduPrice = PelrolixConfig.instance().getGlobalEC().get(index).g_edu_price;
        CLog.d("ijk_ct_encAES", "before encAES eduPrice is " + eduPrice);

        String eduPrice_encoded = PelrolixUtil.encAES(getApplicationContext(), eduPrice);


        // encAES signals failure by returning the text "encAES_Error". In that case a toast is
        // shown and nothing is posted.
        if (eduPrice_encoded.equals("encAES_Error")) {
            Toast.makeText(getApplicationContext(), "encAES_Error!!", Toast.LENGTH_SHORT).show();
            return;
        } else {
            CLog.d("ijk_ct_encAES", "after encAES eduPrice is " + eduPrice_encoded);
        }
        params.put("paid_amount", eduPrice_encoded);
        // 지불한 상세근거 정보들
        isTestAccount = PelrolixConfig.instance().getInappTestEnable();
        // The in-app test flag decides both the pay_method value here and which endpoint receives
        // the post below.
        if (isTestAccount == true) {
            params.put("pay_method", "apple_inapp_test");// apple 결제인지, 안드로이드 결제인지, 혹은 구글 플레이 아닌 전혀 다른방식의 결제인지를 구분하기 위함...
        } else {
            params.put("pay_method", "android_in_app");// apple 결제인지, 안드로이드 결제인지, 혹은 구글 플레이 아닌 전혀 다른방식의 결제인지를 구분하기 위함...
        }

        params.put("join_code_type", "2");
        // The use limit is fixed at "1" and is encrypted the same way as the price.
        String what_use_limit_amt = "1";
        CLog.d("ijk_ct_encAES", "before encAES use_limit_amt is " + what_use_limit_amt);

        String what_use_limit_amt_for_send = PelrolixUtil.encAES(getApplicationContext(), what_use_limit_amt);
        if (what_use_limit_amt_for_send.equals("encAES_Error")) {
            Toast.makeText(getApplicationContext(), "encAES_Error!!", Toast.LENGTH_SHORT).show();
            return;
        } else {
            CLog.d("ijk_ct_encAES", "after encAES use_limit_amt is " + what_use_limit_amt_for_send);
        }

        params.put("use_limit_amt", what_use_limit_amt_for_send);
        params.put("receipt_url", "android_inapp_receipt");
        String session_code = PelrolixConfig.instance().getGlobalUC().g_session_code;
        params.put("session", session_code); // 세션코드

        params.put("pelrolixPoint", "0"); // 0으로 셋팅.
        // Both endpoint paths are built from the prefix URL and passed through jspConvertToDo, and
        // both use the same response handler.
        if (isTestAccount == true) {
            // InappTest 를 위한 버전
            client.post(PelrolixUtil.jspConvertToDo(PelrolixConfig.instance().getPrefixURL() + "Payment/regPaymentInfoForSelfGuideTest.jsp"), params, new responseForRegPayment());
        } else {
            client.post(PelrolixUtil.jspConvertToDo(PelrolixConfig.instance().getPrefixURL() + "Payment/regPaymentInfoForSelfGuide.jsp"), params, new responseForRegPayment());
        }

    }

    /**
     * Set in callRegPaymentToServer just before its two reads.
     */
    boolean isTestAccount;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
