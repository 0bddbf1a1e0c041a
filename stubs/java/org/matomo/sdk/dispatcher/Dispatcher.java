// Stand-in for the Matomo Android SDK, which Maven Central does not serve: only the members this app calls.
package org.matomo.sdk.dispatcher;

public interface Dispatcher {
}
