/*
 * Holds a gift card's number, its balance and the time the balance was taken. It turns these to
 * and from a JSON string with the keys GiftCardNumber, Balance and BalanceDataAsOfDate. Both
 * directions use the same date pattern, so a string from getAsJSONString can be read back by
 * createGiftCardFromJSONString. balanceDataAsOfDateAsLocalString turns the balance time into
 * relative age text for display.
 */
package com.cyvara.android.CyvaRaObjects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCard {

	private static final String JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss ZZZ";

	private long mBalance;
	private Date mBalanceAsOfDate;
	private String mGiftCardNumber;

	/**
	 * An empty card: zero balance, empty number, and balance time set to the moment of
	 * construction.
	 */
	public GiftCard() {
		mBalance = 0L;
		mBalanceAsOfDate = new Date();
		mGiftCardNumber = "";
	}

	public GiftCard(long balance, Date balanceAsOfDate, String giftCardNumber) {
		super();
		this.mBalance = balance;
		this.mBalanceAsOfDate = balanceAsOfDate;
		this.mGiftCardNumber = giftCardNumber;
	}

	public GiftCard(String giftCardNumber) {
		this.mBalance = 0L;
		mBalanceAsOfDate = new Date();
		this.mGiftCardNumber = giftCardNumber;
	}
	
	//public methods
	public long getBalance() {
		return mBalance;
	}
	public void setBalance(long balance) {
		this.mBalance = balance;
	}
	public Date getBalanceAsOfDate() {
		return mBalanceAsOfDate;
	}
	public void setBalanceAsOfDate(Date balanceAsOfDate) {
		this.mBalanceAsOfDate = balanceAsOfDate;
	}
	public String getGiftCardNumber() {
		return mGiftCardNumber;
	}
	public void setGiftCardNumber(String giftCardNumber) {
		this.mGiftCardNumber = giftCardNumber;
	}
	
	public static GiftCard createGiftCardFromJSONString(String giftCardJSON) throws ParseException, JSONException{

		JSONObject jsonObject = new JSONObject(giftCardJSON);
		
		String giftCardNumber = jsonObject.getString("GiftCardNumber");
		long balance = jsonObject.getLong("Balance");
		String balanceAsOfDateString = jsonObject.getString("BalanceDataAsOfDate");

		//convert the balance date to a date object
		SimpleDateFormat dateFormat = new SimpleDateFormat(JSON_DATE_FORMAT);
		// Throws ParseException when the text does not fit the pattern, for example a date with no
		// time zone offset, and no card is created then.
		Date balanceAsOfDate = dateFormat.parse(balanceAsOfDateString);
		
		//finally create the new gift card object
		return new GiftCard(balance, balanceAsOfDate, giftCardNumber);

	}

	public String getAsJSONString() throws JSONException{

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("GiftCardNumber", mGiftCardNumber);
		jsonObject.put("Balance", mBalance);
		
		//convert the balance date to a string
		SimpleDateFormat dateFormat = new SimpleDateFormat(JSON_DATE_FORMAT);
		jsonObject.put("BalanceDataAsOfDate", dateFormat.format(mBalanceAsOfDate));
		
		return jsonObject.toString();

	}
	
	public String balanceDataAsOfDateAsLocalString(){
		
		String resultString = "";
		
		//TODO: consider making SimpleDateFormat objects static instances so they're only created once
		
		long now = new Date().getTime();
		
		// Whole seconds, truncated. A balance time in the future gives a negative value and so
		// falls into the first branch.
		long diffInSeconds = (now - mBalanceAsOfDate.getTime()) / 1000;
		
		
		if (diffInSeconds < 2){
			return "1 second ago";
		}
		
		if (diffInSeconds < 60){
			return String.format("%d seconds ago", diffInSeconds);
		}
		
		if (diffInSeconds < 120){
			return "1 minute ago";
		}
		
		if (diffInSeconds < 3600){
			return String.format("%d minutes ago", diffInSeconds / 60);
		}
		
		if (diffInSeconds < 7200){
			return "1 hour ago";
		}		
		
		// Up to two days, the age is given in whole hours, so 90,000 seconds gives "25 hours ago".
		// From 172,800 seconds on, the full date and time is shown instead.
		if (diffInSeconds < 172800){
			return String.format("%d hours ago", diffInSeconds / 3600);
		}
		
		//otherwise just return a date string description
		String dateTimeFormat = "MMM d, yyyy h:mm a";
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
		resultString = sdf.format(this.mBalanceAsOfDate);
		
		return resultString;
		
	}
}
