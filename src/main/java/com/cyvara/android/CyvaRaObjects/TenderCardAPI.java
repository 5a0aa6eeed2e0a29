/*
 * Builds a balance-lookup URL for one gift card number, sends it as a blocking HTTP GET on the
 * caller's thread, and turns the JSON reply into a GiftCardBalanceCheckStatus. getBalanceForCard
 * is the public entry point and calls getStringResponseFromUrl, which throws
 * TenderCardUrlRequestException for any non-200 status. Network, status and JSON failures are
 * caught and turned into an error status carrying a user-facing message instead of being thrown. A
 * success carries a GiftCard holding the balance, the time of the check and the card number.
 */
package com.cyvara.android.CyvaRaObjects;

import android.net.Uri;
import android.util.Log;

import com.cyvara.android.AppState;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API for checking gift card balances through TenderCard's HTTP interface
 */
public class TenderCardAPI {

    /**
     * Tag for the Log calls, which run only while AppState.LOGGING is true.
     */
    private static final String LOG_TAG = "TenderCardAPI";

    /**
     * Inserted into every request as the TCID and TID query parameters without URL encoding.
     */
    private static final String TCID        = "YOUR_TCID";
    private static final String TERMINAL_ID = "YOUR_TERMINAL_ID";


    /**
     * getIsError says which getter is meaningful: each error status built here has a null card,
     * and each success has an empty message.
     */
    public static class GiftCardBalanceCheckStatus {
        private boolean isError = false;
        private String errorMessage = "";
        private GiftCard giftCard;

        public GiftCardBalanceCheckStatus(GiftCard giftCard, boolean isError, String errorMessage) {
            this.isError = isError;
            this.giftCard = giftCard;
            this.errorMessage = errorMessage;
        }

        public boolean getIsError() {
            return this.isError;
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }

        public GiftCard getGiftCard() {
            return this.giftCard;
        }
    }

    /**
     * Each try path and each catch assigns theStatus, so no checked failure escapes; unchecked
     * exceptions still propagate.
     */
    public static GiftCardBalanceCheckStatus getBalanceForCard(String giftCardNumber) {
        GiftCardBalanceCheckStatus theStatus = null;

        // Only the card number is encoded; for example a card "12 34" is sent as Act=12%2034.
        String urlString = String.format(
                "%s/transactionprocessor/HttpPostTransactions.ashx?TCID=%s&TID=%s&Act=%s&Type=Balance&Lty=false&ReturnType=JSON&Amt=0",
                AppState.tenderCardBaseURL, TCID, TERMINAL_ID, Uri.encode(giftCardNumber));

        try {
            String replyString = getStringResponseFromUrl(urlString);

            if (AppState.LOGGING) Log.i(LOG_TAG, "Gift Card balance check server response: " + replyString);

            JSONObject jsonObj = new JSONObject(replyString);
            // A reply without RespCode throws JSONException, which the last catch handles.
            String respCode = jsonObj.getString("RespCode");

            // Case-insensitive, so "SUCCESS" also counts as success.
            if (respCode.equalsIgnoreCase("Success")) {

                // A non-numeric Bal throws JSONException.
                long bal = jsonObj.getLong("Bal");

                GiftCard giftCard = new GiftCard(bal, new Date(), giftCardNumber);
                theStatus = new GiftCardBalanceCheckStatus(giftCard, false, "");

            } else if (respCode.equalsIgnoreCase("AccountNotFound")) {
                theStatus = new GiftCardBalanceCheckStatus(null, true, "Account Not Found");
            } else {
                theStatus = new GiftCardBalanceCheckStatus(null, true, "Unexpected error: " + respCode);
            }

        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so this handler must come
            // before the IOException one or the code will not compile.
            if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to retrieve gift card balance: " + e.getMessage());
            theStatus = new GiftCardBalanceCheckStatus(null, true, "An unexpected error occurred. Please verify you have a cell or wifi network signal.");
        } catch (IOException e) {
            if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to retrieve gift card balance: " + e.getMessage());
            theStatus = new GiftCardBalanceCheckStatus(null, true, "An unexpected error occurred. Please verify you have a cell or wifi network signal.");
        } catch (TenderCardUrlRequestException e) {
            // Reached only for a non-200 status, so the message points at the connection.
            if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to retrieve gift card balance: " + e.getMessage());
            theStatus = new GiftCardBalanceCheckStatus(null, true, "Unable to connect to server. Please verify you have a cell or wifi network signal.");
        }
        catch (JSONException e) {
            // Covers malformed bodies as well as a missing RespCode or Bal key.
            if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to retrieve gift card balance: " + e.getMessage());
            theStatus = new GiftCardBalanceCheckStatus(null, true, "An unexpected error occurred. Please try again later.");
        }

        return theStatus;
    }

    /**
     * Creates a fresh client per call and checks the status before reading the body, so an error
     * page is never returned as a reply.
     */
    private static String getStringResponseFromUrl(String urlString) throws ClientProtocolException, IOException, TenderCardUrlRequestException {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(urlString);
        HttpResponse getResponse = client.execute(get);
        HttpEntity responseEntity = getResponse.getEntity();

        if (getResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new TenderCardUrlRequestException("Failed to retrieve response, reason was: " + getResponse.getStatusLine().getReasonPhrase());
        }

        return EntityUtils.toString(responseEntity);
    }

    /**
     * Checked exception for a non-OK HTTP status; getBalanceForCard catches it and does not
     * rethrow it.
     */
    public static class TenderCardUrlRequestException extends Exception {

        public TenderCardUrlRequestException(String message) {
            super(message);
        }
    }
}
