// Stand-in for the chat SDK's EaseMobException: a failed chat server call.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
	public EaseMobException(String message) {
		super(message);
	}
}
