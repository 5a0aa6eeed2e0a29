/*
 * Lets a user look up a gift card's balance and remembers the last card between visits. On create
 * the activity loads a saved card from persistent app state as JSON, shows its number and last
 * known balance, and starts a lookup if a number is present. The OK button and the refresh menu
 * item both pass mSavedGiftCard's number to a background task that calls TenderCardAPI. On success
 * the returned card replaces mSavedGiftCard and the screen is redrawn; on failure the field is set
 * to null and the error is shown. mSavedGiftCard is the shared state: onPause writes it back when
 * non-null, and it decides whether the refresh item is enabled.
 */
package com.cyvara.android.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.GiftCard;
import com.cyvara.android.CyvaRaObjects.TenderCardAPI;
import com.cyvara.android.CyvaRaObjects.TenderCardAPI.GiftCardBalanceCheckStatus;

import java.text.DecimalFormat;
import java.text.ParseException;

import org.json.JSONException;

public class GiftCardViewActivity extends CyvaRaActivity {
    private static final String LOG_TAG = "GiftCardActivity";
	private static final String SAVED_GIFT_CARD_KEY = "savedGiftCard";
	
	/**
	 * Card the screen reflects; null when nothing was saved or after a failed lookup. The refresh
	 * task reads its number, and onPause persists it.
	 */
	private GiftCard mSavedGiftCard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// turn on the indeterminate progress indicator
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// set the view
		setContentView(R.layout.activity_gift_card_view);
		
		// it is indeterminate progress, it is not visble by default
		this.setSupportProgressBarIndeterminate(Boolean.TRUE);
		this.setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);

	    // A "title" query parameter on the launching URI replaces the action bar title.
	    parseQueryOptions(getIntent().getData());
        // The card must be loaded before refreshUserInterface, which fills the edit text and
        // balance views from it.
        mSavedGiftCard = getSavedGiftCard();
		refreshUserInterface();
		
		EditText giftCardNumberEditText = (EditText)findViewById(R.id.gift_card_balance_edit_text);
		// The watcher is attached only after refreshUserInterface has put the restored number in
		// the field, so restoring it does not clear the balance that was just shown.
		giftCardNumberEditText.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        // The OK button is visible only for non-empty input, so clearing the field hides it.
        if (s.length() > 0) {
          findViewById(R.id.gift_card_ok_button).setVisibility(View.VISIBLE);
        } 
        else {
          findViewById(R.id.gift_card_ok_button).setVisibility(View.GONE);
        }
        TextView descriptionText = (TextView)findViewById(R.id.gift_card_description_text);
        descriptionText.setText("Please enter your gift card number below.");
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        // Any edit clears the balance and time, because they describe the previous number.
        hideDetailTextViews();
        
      }
		  
		  
		});
		
    // A lookup starts automatically only when a non-empty saved number exists.
    if (mSavedGiftCard != null && mSavedGiftCard.getGiftCardNumber() != null && !mSavedGiftCard.getGiftCardNumber().equals("")) {
      getBalanceAsync();
    }
	}
	
  @Override
  protected void parseQueryOptions(Uri uri) {
    super.parseQueryOptions(uri);
    
    String title = uri.getQueryParameter("title");
    if (title != null) {
      getSupportActionBar().setTitle(title);
    }
  }
  
	@Override
	public void onResume() {
    super.onResume();
        
	  // check if it has been set
	  if (mSavedGiftCard == null) {
	    mSavedGiftCard = getSavedGiftCard();
	  }
	}
	
	@Override
  public void onPause() {
	  super.onPause();
	  
	  // store the saved object
	  if (mSavedGiftCard != null) {
	    setSavedGiftCard(mSavedGiftCard);
	  }
	}
	
	

	/**
	 * Refresh the view based on the mSavedGiftCard object
	 */
	public void refreshUserInterface() {
  
	  // Puts a non-empty saved number in the field and shows OK, since the text watcher only does
	  // this on user edits.
	  if (mSavedGiftCard != null && !mSavedGiftCard.getGiftCardNumber().equals("")) {
	    ((EditText)findViewById(R.id.gift_card_balance_edit_text)).setText(mSavedGiftCard.getGiftCardNumber());
	    findViewById(R.id.gift_card_ok_button).setVisibility(View.VISIBLE);
	  }
	    
	  EditText giftCardNumberEditText = (EditText)findViewById(R.id.gift_card_balance_edit_text);
	  TextView descriptionText = (TextView)findViewById(R.id.gift_card_description_text);
    TextView balanceText = (TextView)findViewById(R.id.gift_card_balance_text);
    TextView timeText = (TextView)findViewById(R.id.gift_card_balance_time_text);
    
	  // set the views based on the saved gift card information
    if (mSavedGiftCard != null) {
      giftCardNumberEditText.setText(mSavedGiftCard.getGiftCardNumber());
      
      // The balance is shown only when the card has an as-of date; for example, a balance of 12.5
      // formats as "Balance: $12.50".
      if (mSavedGiftCard.getBalanceAsOfDate() != null) {
        balanceText.setText("Balance: $" + new DecimalFormat("0.00").format(mSavedGiftCard.getBalance()));
        timeText.setText(String.format("(as of %s)", mSavedGiftCard.balanceDataAsOfDateAsLocalString()));
        descriptionText.setText("To check the balance of a different card, change the number below.");
        // Each branch invalidates the menu so onPrepareOptionsMenu re-evaluates whether refresh is
        // enabled.
        this.invalidateOptionsMenu();
      }
      else {
        balanceText.setText("");
        timeText.setText("");
        descriptionText.setText("Please enter your gift card number below.");
        this.invalidateOptionsMenu();
      }
    }
    else {
      balanceText.setText("");
      timeText.setText("");
      descriptionText.setText("Please enter your gift card number below.");
      this.invalidateOptionsMenu();
    }
    
	}
	
	private void hideDetailTextViews() {
	  TextView balanceText = (TextView)findViewById(R.id.gift_card_balance_text);
    TextView timeText = (TextView)findViewById(R.id.gift_card_balance_time_text);
    
	  // hide the date
    balanceText.setText("");
    timeText.setText("");
	}
	
	/**
	 * Get the saved gift card object
	 * @return GiftCard saved gift card if one is found or null if no gift card
	 */
	private GiftCard getSavedGiftCard() {
	  GiftCard theGiftCard = null;
    
    // JSON parse or date errors are only logged and leave null, so a corrupt entry behaves like no
    // saved card.
    String giftCardJSON = AppState.getPersistentObjectSerialized(SAVED_GIFT_CARD_KEY);
    
    if (giftCardJSON != null) {
      try {
        theGiftCard = GiftCard.createGiftCardFromJSONString(giftCardJSON);  
      }
      catch (ParseException pe) {
        Log.e(LOG_TAG, "Unable to restore giftcard from saved JSON string. The date is incorrectly formatted");
      }
      catch (JSONException je) {
        Log.e(LOG_TAG, "Unable to restore giftcard from saved JSON string.");
      }
    }
	  
	  return theGiftCard;
	}
	
  /**
   * Set the saved gift card object
   */
  private void setSavedGiftCard(GiftCard theGiftCard) {
    try {
      // If the card cannot be serialized, the exception is thrown before the store call, so
      // nothing is written and the error is only logged.
      AppState.storePersistentObjectSerialized(SAVED_GIFT_CARD_KEY, theGiftCard.getAsJSONString());  
    }
    catch (JSONException je) {
      Log.e(LOG_TAG, "Unable to store the gift card as JSON, could not format the string: " + je.getMessage());
    }
  }
  
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.activity_gift_card_view, menu);
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Refresh is enabled only when a saved card with a non-empty number exists.
    boolean enabled = (mSavedGiftCard != null && !mSavedGiftCard.getGiftCardNumber().equals(""));
    
    menu.findItem(R.id.menu_refresh_button).setEnabled(enabled);
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    boolean result = false;
    
    switch (item.getItemId()) {
      // Refresh looks up mSavedGiftCard's number, not whatever is currently typed in the field.
      case R.id.menu_refresh_button:
        getBalanceAsync();
        result = true;
        break;
        
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    
    return result;
  }
  
  public void onOKButtonClicked(View v) {
    this.hideDetailTextViews();
    
    // see if they changed the gift card number we already have
    EditText giftCardNumberEditText = (EditText)findViewById(R.id.gift_card_balance_edit_text);
    
    // A different typed number discards the old card and its balance, and a new card holding only
    // the number replaces it. The same number keeps the existing object.
    if (mSavedGiftCard != null && !mSavedGiftCard.getGiftCardNumber().equals(giftCardNumberEditText.getText().toString())) {
      mSavedGiftCard = null;
    }
    if (mSavedGiftCard == null) {
      mSavedGiftCard = new GiftCard(giftCardNumberEditText.getText().toString());
    }
    
    // Empty input still creates a card with an empty number, but no lookup is started; that empty
    // number also keeps refresh disabled.
    if (mSavedGiftCard.getGiftCardNumber().length() > 0) {
      getBalanceAsync(); 
    }
  }
  
  private void showErrorMessage(String errorMessage) {
    TextView balanceText = (TextView)findViewById(R.id.gift_card_balance_text);
    balanceText.setText(errorMessage);
    
    // The error appears both in place of the balance and in a dialog.
    new AlertDialog.Builder(GiftCardViewActivity.this)
        .setTitle("Balance Lookup Failed")
        .setMessage(errorMessage)
        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            dialog.dismiss();
            
          }
        })
        .show();
    
  }
  
  /**
   * Gets the balance in an asynchronous task
   */
  private void getBalanceAsync() {
    
    if (mSavedGiftCard != null) {
      // The number is the task's only argument; nothing starts when there is no card.
      new GetBalanceAsyncTask().execute(mSavedGiftCard.getGiftCardNumber());
    }
  }
  
  // the async task that gets the balance asnychronously
  private class GetBalanceAsyncTask extends AsyncTask<String, Void, GiftCardBalanceCheckStatus> {
    
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      
      // turn on the progress indicator
      setSupportProgressBarIndeterminateVisibility(true);
      
      // A placeholder is shown until onPostExecute replaces it with the result or an error.
      TextView balanceText = (TextView)findViewById(R.id.gift_card_balance_text);
      balanceText.setText("Checking for new data...");
      TextView timeText = (TextView)findViewById(R.id.gift_card_balance_time_text);
      timeText.setText("");
      
    }
    
    @Override
    protected GiftCardBalanceCheckStatus doInBackground(String... giftCardNumbers) {
      // only the first card number is looked up
      String giftCardNumber = giftCardNumbers[0];
      // Runs off the UI thread, so the network lookup does not block the screen.
      return TenderCardAPI.getBalanceForCard(giftCardNumber);
    }
    
    @Override
    protected void onPostExecute(GiftCardBalanceCheckStatus result) {
      super.onPostExecute(result);
      
      // turn off the progress indicator
      setSupportProgressBarIndeterminateVisibility(false);
      
       
      // This runs back on the UI thread. On success the returned card replaces mSavedGiftCard
      // wholesale, including its balance and date.
      if (!result.getIsError()) {
        mSavedGiftCard = result.getGiftCard();
        refreshUserInterface();
        AnalyticsManager.countEvent("Check Gift Card Balance", "Balance Checked", "Success");
      }
      else {
        mSavedGiftCard = null;
        // The dialog is skipped when the activity is finishing, since it would have no live window
        // to attach to.
        if (!isFinishing()) showErrorMessage(result.getErrorMessage());
        AnalyticsManager.countEvent("Check Gift Card Balance", "Balance Checked", "An error occurred." );
      }
      
      
      
    }
  }
}
