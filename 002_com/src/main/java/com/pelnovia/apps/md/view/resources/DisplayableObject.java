package com.pelnovia.apps.md.view.resources;

/**
 * Implement this to provide display string using the Resource provider
 */
public interface DisplayableObject {
    /**
     * Key that MDResourceProvider.getStr turns into display text.
     */
    String getResourceKey();
}
