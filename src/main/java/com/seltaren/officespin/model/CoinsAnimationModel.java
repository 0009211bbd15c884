/*
 * Holds one set of coin-animation spreads, a destination offset and a pulsing flag for each screen
 * context; the nested type uses Android's Point, not the model Point.
 */
package com.seltaren.officespin.model;

public class CoinsAnimationModel {

	public static class AnimationOffsetsModel {
		public android.graphics.Point sourceSpread;
		public android.graphics.Point destSpread;
		public android.graphics.Point destOffset;
		public boolean pulsing;
	}

	public AnimationOffsetsModel shop_coins;
	public AnimationOffsetsModel daily_challenge;
	public AnimationOffsetsModel result_duel;
	public AnimationOffsetsModel result_daily_challenge;
	public AnimationOffsetsModel boosters;
}
