package com.cyvotor.igo.javaclient.sdcard;

import java.util.HashMap;

/**
 * One row of named string values, such as a mount or a card's CID.
 */
public class Karton extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public Karton() { super(); }
	public Karton(int capacity) { super(capacity); }
}
