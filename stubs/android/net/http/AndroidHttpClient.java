// Stand-in for android.net.http.AndroidHttpClient (from the org.apache.http.legacy library, which android-all
// lacks). The code only uses it as the type of a field that stays null.
package android.net.http;

/**
 * No methods, unlike the library class.
 */
public final class AndroidHttpClient {
}
