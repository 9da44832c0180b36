/*
 * Stand-in for the POS service's PINResult parcelable (answer of the old listener's PIN step).
 */
package com.cylalix.smartpos.service;

public class PINResult {
}
