package com.belvoro.capitallib.document;

/**
 * The answer of the login and of the user-info completion: result 1 = signed in, 2 = the user
 * must complete his info (regCode), 0 = refused (errorCode).
 */
public class LoginResultInfo {
	private int result;
	private String errorCode;
	private String regCode;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getRegCode() {
		return regCode;
	}

	public void setRegCode(String regCode) {
		this.regCode = regCode;
	}
}
