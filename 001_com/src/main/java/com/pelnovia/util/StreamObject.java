package com.pelnovia.util;

/**
 *	Same as {@link com.zaltaria.util.StreamObject}
 *
 * @see com.zaltaria.util.StreamObject
 */
@Deprecated
public interface StreamObject extends com.zaltaria.util.StreamObject {
}
