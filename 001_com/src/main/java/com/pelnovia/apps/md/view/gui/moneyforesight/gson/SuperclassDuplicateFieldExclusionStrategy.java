package com.pelnovia.apps.md.view.gui.moneyforesight.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Skips a field that a superclass of its declaring class also declares under the same name, so
 * Gson does not refuse a class whose field hides one of its superclass; the superclass field is
 * the one written and read.
 */
public final class SuperclassDuplicateFieldExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // Starts above the declaring class, so the field never matches itself; any ancestor with
        // that name causes a skip, whatever the field's type.
        for (Class<?> c = f.getDeclaringClass().getSuperclass(); c != null; c = c.getSuperclass()) {
            try {
                c.getDeclaredField(f.getName());
                return true;
            } catch (NoSuchFieldException e) {
                // not declared at this level; look further up
            }
        }
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // Whole classes are never skipped; only fields are filtered.
        return false;
    }
}
