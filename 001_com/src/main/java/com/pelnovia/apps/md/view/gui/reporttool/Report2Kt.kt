package com.pelnovia.apps.md.view.gui.reporttool
