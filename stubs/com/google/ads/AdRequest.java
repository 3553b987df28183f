/*
 * Stand-in for the ad service (not rebuilt here): a request carries nothing and asks nobody.
 */
package com.google.ads;

public class AdRequest {
}
