/*
 * Holds request header name constants and cannot be instantiated.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.common;

public final class RequestHeaderNames {

    public static final String BUILD_NUMBER = "Build-Number";

    private RequestHeaderNames() {}

}
