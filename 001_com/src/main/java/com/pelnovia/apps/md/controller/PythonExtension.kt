package com.pelnovia.apps.md.controller

/**
 * Variable names under which the extension, action context, event and homepage view are exposed to
 * scripts.
 */
private const val THIS_EXTENSION_VAR_NAME = "pelnovia_this_fm"
private const val EXTENSION_OBJ_VAR_NAME = "pelnovia_extension"
private const val ACTION_CONTEXT_VAR_NAME = "pelnovia_action_context"
private const val ACTION_EVENT_VAR_NAME = "pelnovia_action_event"
private const val HOMEPAGE_VIEW_VAR_NAME = "pelnovia_homepage_view"
