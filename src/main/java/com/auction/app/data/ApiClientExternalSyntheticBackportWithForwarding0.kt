/*
 * Declares a class with no members, constructors or behavior.
 */
package com.auction.app.data

class ApiClientExternalSyntheticBackportWithForwarding0
