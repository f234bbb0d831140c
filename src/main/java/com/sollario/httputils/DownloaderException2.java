/*
 * Same shape as DownloaderException with fewer error kinds: every HTTP failure uses
 * HTTP_ERROR_CODE, and the status itself goes in the code field. It does not extend Exception.
 */
package com.sollario.httputils;

public class DownloaderException2 {

	public enum ERROR { BAD_PARSE, NO_CACHE, NO_NETWORK, EXCEPTION, 
						IOEXCEPTION, MALFORMED_URL, HTTP_ERROR_CODE}
	
	private ERROR _myerror;
	private Exception _innerException;
	private int _httpCode;
		
	/**
	 * Sets no cause and a status code of 0.
	 */
	public DownloaderException2(ERROR error)
	{
		_myerror = error;
		_innerException = null;
		_httpCode = 0;
	}
	
	public DownloaderException2(ERROR error, Exception innerException, int httpCode)
	{
		_myerror = error;
		_innerException = innerException;
		_httpCode = httpCode;
	}
	
	public Exception innerException()
	{
		return _innerException;
	}
	
	public ERROR error()
	{
		return _myerror;
	}
	
	public void setHttpCode(int httpCode)
	{
		_httpCode = httpCode;
	}
	
	public int getHttpCode()
	{
		return _httpCode;
	}
	
	public void setError(ERROR err)
	{
		_myerror = err;
	}
	
	/**
	 * The text starts the same way as DownloaderException's, so the two look alike in logs.
	 */
	public String toString()
	{
		return "DownloaderException Data - error: " + _myerror + ". httpCode: " + 
				_httpCode + "\nException: " + _innerException + " - Exception Message: " + 
				(_innerException != null ? _innerException.getMessage() : "isNull");
	}
}
