package se.synenia.media.reader.dialog;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.android.billingclient.api.ProductDetails;

import se.synenia.media.reader.net.authorization.BaseAuthority;
import se.synenia.prenly.domain.model.IssueIdentifier;

/** A screen that can run the login activities and the purchase flow for the authorities and dialogs. */
public interface AuthorizationHostActivity {

	void startOAuthActivity(Uri uri);

	void startAuthorityActivity(BaseAuthority authority, Class<? extends Activity> activity, int requestCode, Bundle extras);

	/**
	 * The dialogs call this with false when they are dismissed.
	 */
	void setDialogIsOpen(boolean isOpen);

	/**
	 * offerToken is null for a single-issue product, as PurchaseModalDialog passes it.
	 */
	void initiatePurchaseFlow(ProductDetails product, String offerToken, IssueIdentifier issueIdentifier);
}
