// Stand-in for the NativeX monetization SDK (see MonetizationManager.java): reward listener.
package com.nativex.monetization.listeners;

import com.nativex.monetization.communication.RedeemRewardData;

public interface RewardListener {
	void onRedeem(RedeemRewardData rewardData);
}
