// Stand-in for Google's mobile ads API (RewardItem): the reward handed to onRewarded; the app
// reads nothing from it.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
