/*
 * Hands out one IWelneTra, created when the class loads and shared by every caller.
 */
package com.fendabex.peltevex.factory;

import com.fendabex.peltevex.oem.IWelneTra;

import welnetra.WelneTra;

public class WelneTraFactory {

	private static final IWelneTra instance = new WelneTra();

	public static IWelneTra get() {
		return instance;
	}
}
