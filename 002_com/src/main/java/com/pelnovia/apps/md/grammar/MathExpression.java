/*
 * Reports every expression as not parsed, returning false without reading it.
 */
package com.pelnovia.apps.md.grammar;

public class MathExpression {

	public boolean parse(String expr) {
		return false;
	}
}
