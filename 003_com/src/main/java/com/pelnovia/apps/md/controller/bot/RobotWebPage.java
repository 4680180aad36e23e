/*
 * Interface for a web page's contents, URL and headers, with read-only accessors and no setters.
 */
package com.pelnovia.apps.md.controller.bot;

import java.util.List;
import java.util.Map;

public interface RobotWebPage {
    String getPageContents();

    String getPageURL();
    
    /**
     * Each header name maps to a list, so a name can carry several values.
     */
    Map<String,List<String>> getHeaders();
}
