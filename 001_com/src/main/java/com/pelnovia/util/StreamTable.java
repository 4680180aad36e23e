package com.pelnovia.util;

/**
 *	Same as {@link com.zaltaria.util.StreamTable}
 *
 * @see com.zaltaria.util.StreamTable
 */
@Deprecated
public class StreamTable extends com.zaltaria.util.StreamTable {

}
