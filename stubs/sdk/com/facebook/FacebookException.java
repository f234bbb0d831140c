// Stand-in for the Facebook SDK 3.x (com.facebook.FacebookException): an error of the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {
}
