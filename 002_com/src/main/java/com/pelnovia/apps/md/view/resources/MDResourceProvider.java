/*
 * Declares lookups of strings, images and icons by key, plus access to the Resources and MDStrings
 * objects.
 */
package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.view.gui.MDStrings;

import java.awt.Image;

import javax.swing.Icon;

/**
 * A generic interface to return resources.
 */
public interface MDResourceProvider {
    String getStr(String key);

    Image getImage(String key);

    Icon getIcon(String resource);

    Resources getResources();

    MDStrings strings();
}
