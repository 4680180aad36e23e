package com.pelnovia.apps.md.controller

/**
 * Constant names are lowercase with underscores and may be stored or matched by name, so renaming
 * them can break lookups.
 */
enum class ActionContextType {
    general        ,
    account_list   ,
    category_list  ,
    sidebar        ,
    reconcile      ,
    edit_splits    ,
    home_search    ,
    currencies     ,
    securities     ,
    reminders      ,
    report         ,
    graph          ,
    budget         ,
    register       ,
    invest_register,
    security_register,
    loan_register  ,
    cleanup        ,
}
