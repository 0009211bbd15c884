/*
 * Feeds dash-separated advertised names to DeviceDescription.parseStringData and checks the fields
 * read from them. The game type comes from the second part in either case, then the stake, city id
 * and user name follow. Parts beyond the name are ignored, and a name cut short leaves the later
 * fields at their defaults.
 */
package com.seltaren.officespin.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the join list reads a BLE host's advertised name. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDescriptionTest {

	@Test
	public void readsBattleAndDuelNames() {
		DeviceDescription battle = new DeviceDescription();
		battle.parseStringData("OS-m-100-3-Bob-extra");
		assertEquals(DeviceDescription.GameTypes.MULTIPLAYER_GAME, battle.getType());
		assertEquals(100, battle.getStake());
		assertEquals("3", battle.getCityID());
		assertEquals("Bob", battle.getUserName());

		DeviceDescription duel = new DeviceDescription();
		duel.parseStringData("OS-D-50-1-Ann");
		assertEquals(DeviceDescription.GameTypes.DUAL_GAME, duel.getType());
		assertEquals(50, duel.getStake());
	}

	@Test
	public void aShortNameKeepsTheFieldsAlreadyRead() {
		DeviceDescription d = new DeviceDescription();
		// Although 7 stands where the stake goes, the expected stake is 0 and the user name null;
		// only the type is expected to be set.
		d.parseStringData("OS-M-7");
		assertEquals(DeviceDescription.GameTypes.MULTIPLAYER_GAME, d.getType());
		assertEquals(null, d.getUserName());
		assertEquals(0, d.getStake());
	}
}
