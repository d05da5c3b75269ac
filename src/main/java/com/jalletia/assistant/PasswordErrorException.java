/*
 * Checked exception that carries only a message string.
 */
package com.jalletia.assistant;

@SuppressWarnings("serial")
class PasswordErrorException extends Exception {
	public PasswordErrorException(String msg){
		super(msg);
	}
}
