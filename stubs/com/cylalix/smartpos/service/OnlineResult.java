/*
 * Stand-in for the POS service's OnlineResult parcelable (answer of the old listener's online step).
 */
package com.cylalix.smartpos.service;

public class OnlineResult {
}
