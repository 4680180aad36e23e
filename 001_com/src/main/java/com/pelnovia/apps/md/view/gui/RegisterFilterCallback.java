package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.TxnSearch;

/** Callback when the register filter changes */
public interface RegisterFilterCallback {
    /**
     * The name is the filter's display label. This fires on every selection and whenever an
     * account is set.
     */
    void setRegisterFilter(String filterName, TxnSearch search);
}
