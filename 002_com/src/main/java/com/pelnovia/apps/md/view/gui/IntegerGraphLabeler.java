package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.graph.ValueLabeler;

/**
 * A graph labeler that simply takes the double value, and turns it into an
 * integer string
 */
public class IntegerGraphLabeler
implements ValueLabeler {

	public String getLabelForValue(double val, int intervalType) {
		// The cast truncates toward zero, so 2.9 gives "2" and -2.9 gives "-2".
		return (String.valueOf((long)val));
	}
}
