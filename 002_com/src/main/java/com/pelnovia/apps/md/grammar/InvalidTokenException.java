/*
 * Unchecked wrapper that carries a parser recognition error as an IllegalArgumentException.
 */
package com.pelnovia.apps.md.grammar;

public class InvalidTokenException extends IllegalArgumentException {
 	
    public InvalidTokenException(Exception ex) {
        super(ex);    
    }
}
