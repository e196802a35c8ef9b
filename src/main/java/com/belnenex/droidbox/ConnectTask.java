/*
 * Connects to a receiver device in the background while a progress dialog shows. doInBackground
 * passes the intents to connectDevice. It closes the app's old socket and tries up to four times
 * to open a new one, hand it to the app and connect remoteSender on the HTTP port. It then saves
 * or clears the device preferences. Its 1 or 0 reaches onPostExecute on the UI thread, where
 * onConnectResult reports the outcome and dismisses the dialog opened in onPreExecute.
 */
package com.belnenex.droidbox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class ConnectTask extends AsyncTask {

    private ProgressDialog progressDialog;
    private boolean connected;
    private String deviceIp;
    private String deviceName = "";
    final MainActivity activity;

    ConnectTask(MainActivity activity) {
        super();
        this.activity = activity;
    }

    protected Integer connectDevice(Intent[] intents) {

        // Only the first intent is read; a missing devicePort or speakerPort falls back to 2012 or
        // 25123.
        int devicePort = intents[0].getIntExtra("devicePort", 2012);
        deviceName = intents[0].getStringExtra("deviceName");
        deviceIp = intents[0].getStringExtra("deviceIp");

        int speakerPort = intents[0].getIntExtra("speakerPort", 25123);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // device_config is cleared before any attempt, so it reads true again only after this task
        // connects.
        editor.putBoolean("device_config", false).commit();

        connected = false;

        // close the previous connection
        Socket socket = activity.app.getSocket();
        // Each stream and the socket close in their own try, so a failure closing one does not
        // keep the others open.
        if (socket != null) {
            try {
                socket.getOutputStream().close();
            } catch (Exception e) {
            }
            try {
                socket.getInputStream().close();
            } catch (Exception e) {
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
        }

        // Cancelling the task stops further attempts, and an empty deviceIp makes every pass skip,
        // so the result is 0.
        for (int i = 0; i <= 3 && !isCancelled(); i++) { // up to four attempts
            if (TextUtils.isEmpty(deviceIp)) {
                continue;
            }

            try {
                // Each attempt waits one second, then allows one second for the connect and 500 ms
                // for each read.
                Thread.sleep(1000);
                Socket connectSocket = new Socket();
                connectSocket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort), 1000);
                connectSocket.setSoTimeout(500);
                activity.app.setConnection(connectSocket, deviceIp, deviceName, devicePort);
                activity.app.setSpeakerPort(speakerPort);
                int port = -1;
                // The port is polled without sleeping until it is positive or 2000 ms pass; after
                // a timeout the last non-positive value still goes to remoteSender.connect.
                if (activity.httpServer != null) {
                    try {
                        // wait up to two seconds for the http server to report its port
                        long start = System.currentTimeMillis();
                        while ((port = activity.httpServer.getPort()) <= 0) {
                            if (System.currentTimeMillis() - start >= 2000) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(activity, "Connect Error:getport", Toast.LENGTH_SHORT).show();
                        // A failing getPort counts as a failed attempt and the loop moves on to
                        // the next one.
                        continue;
                    }
                } else {
                    port = activity.app.getHttpPort();
                }

                activity.remoteSender.connect(port, "onelong");
            } catch (Exception e1) {
                Log.e("acmecast", "the exception is:" + e1.getMessage());
                continue;
            }
            // Reached only when nothing above threw; the break ends the retries.
            connected = true;
            break;
        }

        if (connected) {
            // Saved values let a later start reconnect to the same device, along with the SSID it
            // was on.
            editor.putString("device_ip", deviceIp).commit();
            editor.putString("device_name", deviceName).commit();
            editor.putInt("device_port", devicePort).commit();
            editor.putInt("device_speaker_port", speakerPort).commit();
            editor.putBoolean("device_config", true).commit();
            editor.putString("device_network_ssid", activity.getCurrentSsid()).commit();
        } else {
            editor.putBoolean("device_config", false).commit();
        }

        return (connected) ? 1 : 0;

    }

    protected void onConnectResult(Integer result) {
        if (result == 0) {
            activity.onConnectFailed();
            Toast.makeText(activity, activity.getResources().getString(R.string.connect_err_try_again), Toast.LENGTH_SHORT).show();
        } else {
            Log.i("acmecast", "this is sucessful connected");
            activity.onConnected();
        }
        // The dialog is dismissed on both outcomes.
        progressDialog.dismiss();

        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return connectDevice((Intent[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onConnectResult((Integer) result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getResources().getString(R.string.connecting));
        progressDialog.setMessage(activity.getResources().getString(R.string.pleasewait));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        super.onPreExecute();
    }

}
