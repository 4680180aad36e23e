package com.pelnovia.util;

/**
 *	Same as {@link com.zaltaria.util.StreamVector}
 *
 * @see com.zaltaria.util.StreamVector
 */
@Deprecated
public class StreamVector extends com.zaltaria.util.StreamVector {
}
