/*
 * Lets edit-mode code toggle an adapter's check mode and fetch the item at a list position.
 */
package com.android.midrive.adapter;

public interface IEditableAdapter<T> {

	void enterCheckMode();
	
	void exitCheckMode();
	
	T getItemByPosition(int position);
}
