/*
 * Pairs a BalanceType with display text looked up through the shared DisplayableChoice logic.
 */
package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.controller.BalanceType;

public class BalanceTypeChoice extends DisplayableChoice<BalanceType> {
    public BalanceTypeChoice(final MDResourceProvider resources, final BalanceType type) {
        super(resources, type);
    }

}
