/*
 * Wraps a property-list stream; all parsing and lookups come from the inherited
 * XMLPropertyListConfiguration.
 */
package com.seltaren.officespin.model;

import com.seltaren.officespin.utils.XMLPropertyListConfiguration;

import java.io.InputStream;

public class AnimationDecorationParser extends XMLPropertyListConfiguration {

	public AnimationDecorationParser(InputStream inputStream) {
		super(inputStream);
	}

}
