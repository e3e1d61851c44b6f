/*
 * Stand-in for the Google AdMob SDK's Ad: not the real SDK; the thing an AdListener hears about.
 */
package com.google.ads;

/**
 * The SDK's Ad declares methods; this declares none.
 */
public interface Ad {
}
