// Stand-in for Google Play services' App Indexing API, which MainActivity only names when it builds its client.
package com.google.android.gms.appindexing;

public class AppIndex {
	public static final Object API = new Object();
}
