/*
 * Declares IntfService as an empty class with no fields, methods or constructors.
 */
package com.qd.emalls_retail.common.http;

public class IntfService {

}
