/*
 * Opens the packaged sponsors.xml asset through Robolectric's application and parses it with
 * SponsorsParser. It expects a non-empty root map in which every sponsor is a map holding the four
 * string fields. It also expects getSponsor to answer a map with the example website under
 * KEY_WEBSITE.
 */
package com.seltaren.officespin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The default sponsors, read from assets/sponsors.xml as MainActivity.loadDefaultSponsors does. */
@RunWith(RobolectricTestRunner.class)
public class SponsorsParserTest {

	@Test
	@SuppressWarnings("unchecked")
	public void readsEverySponsorOfTheAsset() throws Exception {
		InputStream is = RuntimeEnvironment.getApplication().getAssets().open("sponsors.xml");
		SponsorsParser parser = new SponsorsParser(is);

		HashMap<String, Object> root = parser.getRootObj();
		assertFalse(root.isEmpty());
		for (String name : root.keySet()) {
			// Every root value is expected to be a nested map; the cast is unchecked, so any other
			// value fails here with a ClassCastException rather than an assertion message.
			HashMap<String, Object> item = (HashMap<String, Object>) root.get(name);
			for (String key : new String[] { "facebookPageId", "facebookPageUrl", "catchPhrase", "websiteUrl" }) {
				assertTrue(name + "." + key, item.get(key) instanceof String);
			}
		}
		HashMap<String, Object> sponsor = (HashMap<String, Object>) parser.getSponsor();
		assertEquals("https://www.example.com/", sponsor.get(SponsorsParser.KEY_WEBSITE));
	}
}
