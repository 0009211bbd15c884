/*
 * Builds one-profile snapshots and checks CloudDataModel.merge against them. For a profile of the
 * same account, coins and shield follow whichever side has the later timestamp, while the expected
 * score stays at the higher of the two. The account match ignores case. A profile of another
 * account is appended, and currentPlayerId can select it.
 */
package com.seltaren.officespin.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a Play Games snapshot merges into the profiles kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class CloudDataModelTest {

	private static CloudDataModel data(long timestamp, String facebookId, int coins, int score) {
		CloudDataModel data = new CloudDataModel();
		data.timestamp = timestamp;
		ProfileModel p = new ProfileModel();
		p.isNewProfile = false;
		p.facebookId = facebookId;
		p.coins = coins;
		// Shield is tied to coins (800 gives 8, 1200 gives 12), so the asserts can tell whose
		// boosters survived a merge.
		p.shield = coins / 100;
		p.score = score;
		data.profiles.add(p);
		return data;
	}

	@Test
	public void theNewerSideKeepsItsCoinsAndBoosters() {
		CloudDataModel local = data(2000, "guest", 800, 50);
		ProfileModel p = local.profiles.get(0);
		local.merge(data(1000, "guest", 300, 70));
		assertEquals(800, p.coins);
		assertEquals(8, p.shield);
		assertEquals(70, p.score);
		assertEquals(2000, local.timestamp);

		// The id differs from "guest" only in case and must still match, so the profile count
		// stays at 1.
		local.merge(data(3000, "GUEST", 1200, 10));
		assertEquals(1200, p.coins);
		assertEquals(12, p.shield);
		assertEquals(70, p.score);
		assertEquals(3000, local.timestamp);
		assertEquals(1, local.profiles.size());
	}

	@Test
	public void profilesOfOtherAccountsAreAdded() {
		CloudDataModel local = data(2000, "guest", 800, 0);
		local.merge(data(1000, "42", 300, 0));
		assertEquals(2, local.profiles.size());
		local.currentPlayerId = "42";
		assertEquals(300, local.getCurrentProfile().coins);
	}
}
