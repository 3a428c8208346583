/*
 * Builds the Intent that starts NetworkService for an endpoint. createNetworkServiceIntent puts
 * the endpoint, method and ResultReceiver in as extras, createAuthenticatedNetworkServiceIntent
 * adds an auth flag and credentials on top of it, and downloadUserWidget sets the cache flag
 * before starting the service.
 */
package com.dalrilio.viz.network;

import android.app.Activity;
import android.content.Intent;
import android.os.ResultReceiver;

import com.dalrilio.viz.LoadView;

public class NetworkServiceHelper {
	
	public static void downloadUserWidget(Activity activity, ResultReceiver receiver, String endpoint) {
		// The service method is passed as an empty string. Username and password are read from
		// LoadView at the moment of the call, so the intent holds whatever LoadView returns then.
		Intent downloadIntent = createAuthenticatedNetworkServiceIntent(activity, receiver, endpoint, "", LoadView.getUsername(), LoadView.getPassword());
		downloadIntent.putExtra("do_cache", true);
		activity.startService(downloadIntent);
	}
	
	private static Intent createAuthenticatedNetworkServiceIntent(Activity activity, ResultReceiver receiver,
			String serviceEndpoint, String serviceMethod, String userName, String password) {
		Intent intent = createNetworkServiceIntent(activity, receiver, serviceEndpoint, serviceMethod);
		intent.putExtra("must_auth", true);
		intent.putExtra("auth_user_", userName);
		intent.putExtra("auth_passwd_", password);
		
		return intent;
	}
	
	private static Intent createNetworkServiceIntent(Activity activity, ResultReceiver receiver,
			String serviceEndpoint, String serviceMethod) {
		Intent networkServiceIntent = new Intent(activity, NetworkService.class);
		networkServiceIntent.putExtra("srv_endpt", serviceEndpoint);
		networkServiceIntent.putExtra("srv_method", serviceMethod);
		networkServiceIntent.putExtra("res_rec", receiver);
		
		return networkServiceIntent;
	}
}
