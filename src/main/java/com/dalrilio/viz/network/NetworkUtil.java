/*
 * Reports whether the device has a connected network and, if the active network is still
 * connecting, polls it once a second for up to five tries, optionally showing a toast on each try.
 */
package com.dalrilio.viz.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkUtil {
	
	private final static int MAX_NETWORK_CONNECT_ATTEPMTS = 5;
	
	public static enum RequestMethod { GET, POST }
	
	/**
	 * The int is used as a string resource id for the toast, and any value below zero skips the
	 * toast. The result is false at once when there is no active network or it is neither
	 * connected nor connecting.
	 */
	public static boolean isNetworkAvailable(Context c, int attemptingConnectMessage) {        
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null) {
            if(activeNetworkInfo.isConnected())
                return true;
            else {
                int i = 0;
                // The worst case is five passes of about one second each, all spent asleep on the
                // calling thread.
                while(activeNetworkInfo.isConnectedOrConnecting() && i < MAX_NETWORK_CONNECT_ATTEPMTS) { //wait for the network to clear up...
                    if (attemptingConnectMessage > -1)
                        Toast.makeText(c, c.getString(attemptingConnectMessage), Toast.LENGTH_SHORT).show();
                    try { 
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        if(activeNetworkInfo.isConnected())
                            return true;
                    } 
                    // The active network is fetched again on each pass; if none remains, false is
                    // returned without using the rest of the tries.
                    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if(activeNetworkInfo == null)
                        return false;
                    if(activeNetworkInfo.isConnected())
                        return true;
                    i++;
                }
            }
        }
        return false;
    }
	
}
