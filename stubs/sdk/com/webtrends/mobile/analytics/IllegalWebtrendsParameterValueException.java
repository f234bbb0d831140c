// Stand-in for the WebTrends mobile analytics SDK (com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException): a bad event parameter.
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {
}
