/*
 * Callback that hands one date, as a String, to its implementer.
 */
package com.apps.balli.acheckbook_ledger;

public interface OnDataPass {

	void OnDataPass(String date);

}
