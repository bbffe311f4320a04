/*
 * Tracks network reachability. On each broadcast, ConnectivityReceiver recomputes the connection
 * type, stores it in ApplicationLoader.connectionState and forwards it to its listener.
 * getConnectionState can also be called directly and looks only at the Wi-Fi and mobile networks.
 * hasInternetConnection goes further: it makes a real HTTP request on a new thread and calls its
 * listener on that thread.
 */
package com.cydavio.twelfy.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticReceiver {
    public static class ConnectivityReceiver extends BroadcastReceiver {
        private final ConnectivityReceiverListener mConnectivityReceiverListener;
        private static Thread thread;
        private int remainRetryCount = 5;

        public ConnectivityReceiver(ConnectivityReceiverListener connectivityReceiverListener) {
            mConnectivityReceiverListener = connectivityReceiverListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The shared state is updated before the listener runs, so the listener may read
            // either one.
            ApplicationLoader.connectionState = getConnectionState(context);
            if (mConnectivityReceiverListener != null) {
                mConnectivityReceiverListener.onConnectionStateChanged(ApplicationLoader.connectionState);
            }
            LogHelper.d("NETWORK_CHANGED", ApplicationLoader.connectionState.name());
        }

        public static ConnectionState getConnectionState(Context context) {
            // A null context yields OFFLINE instead of an exception.
            if (context != null) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Wi-Fi is checked first, so when both are connected the state is WIFI; networks
                // of any other type read as OFFLINE.
                if (wifi != null && wifi.isConnected())
                    return ConnectionState.WIFI;
                if (mobile != null && mobile.isConnected())
                    return ConnectionState.MOBILE_DATA;
                return ConnectionState.OFFLINE;
            }
            return ConnectionState.OFFLINE;
        }

        public static void hasInternetConnection(InternetConnectionListener listener) {
            // Each call starts its own thread and overwrites the static thread field.
            thread = new Thread(() -> {
                try {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL("https://google.com").openConnection());
                    int status = urlc.getResponseCode();
                    urlc.disconnect();
                    LogHelper.d("STATUS",String.valueOf(status));
                    if (listener != null) {
                        // Any 2xx status counts as online; every other status, and any exception
                        // such as a failed lookup or a timeout, gives false.
                        listener.onFinish(status >= 200 && status <= 299);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFinish(false);
                    }
                }
                if (thread != null) {
                    thread.interrupt();
                }
            });
            thread.start();
        }

        public interface ConnectivityReceiverListener {
            void onConnectionStateChanged(ConnectionState connectionState);
        }

        public enum ConnectionState {
            WIFI, MOBILE_DATA, OFFLINE
        }

        public interface InternetConnectionListener {
            void onFinish(boolean hasConnection);
        }
    }
}
