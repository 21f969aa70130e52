// Stand-in for Google Play services' Api (the SDK can't be had here): the token of a service a
// GoogleApiClient is built with, such as Games.API.
package com.google.android.gms.common.api;

public final class Api {
}
