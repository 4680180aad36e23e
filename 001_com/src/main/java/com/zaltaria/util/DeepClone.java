package com.zaltaria.util;

/**
 * Implement an object that does not need to know about the full API, but which can be a component of a larger object that can make a deep copy
 * of itself.
 */
public interface DeepClone {
	/**
	 * @return a copy of this object.  All deep structures are also copies, to the extent possible.
	 * @see java.lang.Object#clone()
	 */
	Object deepClone();
}
