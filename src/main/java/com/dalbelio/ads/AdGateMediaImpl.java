/*
 * Offer-wall provider on the AdGateMedia SDK: the constructor reads the user name and vc code from
 * the keys map, keeps the user name as the "s2" parameter and creates the SDK client, and
 * showOffer opens the wall with those parameters on the activity.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.adgatemedia.sdk.classes.AdGateMedia;
import com.dalbelio.iad.IAdsManager;

import java.util.HashMap;
import java.util.Map;

public class AdGateMediaImpl extends AdBase {

	private AdGateMedia adGateMedia = null;
	private HashMap<String, String> params = null;
	private String mUserName = "USER_NAME_PLACEHOLDER";
	private String mVcCode = "username";
	private static final String TAG = "AdGateMediaImpl";

	public AdGateMediaImpl(Activity activity, IAdsManager listener,
			Map<String, String> keys) {
		super(activity, listener, "AdGateMediaImpl");
		String username = keys.get("adgatemedia_userName");
		String vcCode = keys.get("adgatemedia_vcCode");
		// Both keys must pass valid or construction fails with an Error, so every constructed
		// instance has a client and hasOffer returns true.
		if (valid(vcCode) && valid(username)) {
			mUserName = username;
			mVcCode = vcCode;
			params = new HashMap<String, String>();
			params.put("s2", mUserName);
			adGateMedia = new AdGateMedia(mVcCode, mUserName);
		} else {
			throw new Error("AdGateMedia fail Keys");
		}
	}

	@Override
	public boolean hasOffer() {
		return (adGateMedia != null);
	}

	@Override
	public void showOffer() {
		if (adGateMedia != null) {
			adGateMedia.showOfferWall(params, m_context);
		}
	}
}
