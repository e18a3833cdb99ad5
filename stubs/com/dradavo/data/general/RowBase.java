/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: one row; values read from the database are in originalObjects, values to save in currentObjects. */
package com.dradavo.data.general;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RowBase {

	private HashMap originalObjects;

	private HashMap currentObjects = new HashMap();

	private Map<String, List<RowBase>> childValues;

	public HashMap getOriginalObjects() {
		return originalObjects;
	}

	public void setOriginalObjects(HashMap originalObjects) {
		this.originalObjects = originalObjects;
	}

	public HashMap getCurrentObjects() {
		return currentObjects;
	}

	public void setCurrentObjects(HashMap currentObjects) {
		this.currentObjects = currentObjects;
	}

	public Map<String, List<RowBase>> getChildValues() {
		return childValues;
	}

	public void setChildValues(Map<String, List<RowBase>> childValues) {
		this.childValues = childValues;
	}
}
