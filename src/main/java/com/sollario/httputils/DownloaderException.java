/*
 * Describes a failed download through its error kind, the exception that caused it and the HTTP
 * status code. It does not extend Exception, so it is passed along as a value rather than thrown.
 * The error kind and the status code can both be changed after creation.
 */
package com.sollario.httputils;

public class DownloaderException {

	public enum ERROR {NO_NETWORK_WITHCACHE, NO_NETWORK_NOCACHE, EXCEPTION, FILE_NOTFOUND, 
	IOEXCEPTION, MALFORMED_URL,
	REQUEST_INTERNALSERVERERROR, REQUEST_BAD_REQUEST, REQUEST_404, REQUEST_TIMEOUT, REQUEST_UNAUTHORIZED, REQUEST_FORBIDDEN, REQUEST_SERVICE_UNAVAILABLE, REQUEST_OTHERHTTPCODE,
	BADDOWNLOAD_NOCACHE, FAILEDDOWNLOAD_GIVINGCACHE}
	private Exception _innerException;
	private int _httpCode;
	private ERROR _myerror;
	/**
	 * Sets no cause and a status code of 0.
	 */
	public DownloaderException(ERROR error)
	{
		_myerror = error;
		_innerException = null;
		_httpCode = 0;
	}
	
	public DownloaderException(ERROR error, Exception innerException, int httpCode)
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
	 * With no cause, the message part reads isNull instead of calling getMessage.
	 */
	public String toString()
	{
		return "DownloaderException Data - error: " + _myerror + ". httpCode: " + _httpCode + "\nException: " + _innerException + " - Exception Message: " + (_innerException != null ? _innerException.getMessage() : "isNull");
	}
}
