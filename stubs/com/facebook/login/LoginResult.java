// Stand-in for the Facebook SDK's LoginResult (not the SDK). The project reads the session from
// AccessToken.getCurrentAccessToken(), so it carries nothing more.
package com.facebook.login;

public class LoginResult {
}
