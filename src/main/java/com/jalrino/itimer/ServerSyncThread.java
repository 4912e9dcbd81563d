/*
 * Collects device details on a background thread, sends them to the server in one POST and applies
 * the server's reply to the timer. With statistics enabled, the body lists sensor types with their
 * vendors, followed by hardware, radio and network values joined by "=". If building that body
 * throws, an error report is sent instead, and with statistics off only the SDK version and the
 * client id go out. The reply line is split on "#v#" and applied through the timer's handler,
 * which sets the ad and user values, may replace the base URL and shows a banner. A failed request
 * retries once through resetBaseUrl while retryAllowed is set.
 */
package com.jalrino.itimer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Base64;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

class ServerSyncThread extends Thread {
    /**
     * The activity whose fields are read to build the request and written from the reply.
     */
    private final MyTimer timer;
    String contentText = "";
    /**
     * The open connection, kept as a field so the finally block can disconnect it.
     */
    HttpURLConnection conn;
    ServerSyncThread(MyTimer timer) {
        this.timer = timer;
    }

    public void run() {

        if (timer.statisticEnabled) {
            StringBuilder capabilityBuf = new StringBuilder();

            try {
                SensorManager sensorManager;
                List<Sensor> deviceSensorList;
                int sensorNum = 0;
                int deviceSensorSize = 0;
                // Keyed by sensor type, so several sensors of one type keep only the vendor of the
                // last one listed. For types 1, 1 and 4 with vendors A, B and C, the text becomes
                // "1^B#4^C#".
                SparseArray<String> sensorVendors = new SparseArray<>(30);
                sensorManager = (SensorManager)timer.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null && (deviceSensorList = sensorManager.getSensorList(Sensor.TYPE_ALL)) != null) {
                    deviceSensorSize = deviceSensorList.size();
                    for (sensorNum = 0; sensorNum < deviceSensorSize; sensorNum++) {
                        sensorVendors.put(deviceSensorList.get(sensorNum).getType(), deviceSensorList.get(sensorNum).getVendor());
                    }
                }
                for (sensorNum = 0; sensorNum < sensorVendors.size(); sensorNum++) {
                    int key = sensorVendors.keyAt(sensorNum);
                    capabilityBuf.append(key + "^");
                    capabilityBuf.append(sensorVendors.get(key));
                    capabilityBuf.append("#");
                }

                String capabilitySeparator;
                if (deviceSensorSize > 0) {
                    // drop the trailing '#'
                    capabilityBuf.setLength(capabilityBuf.length() - 1);
                    capabilitySeparator = "=";
                } else {
                    capabilitySeparator = "null=";
                }
                capabilityBuf.append(capabilitySeparator);
                capabilityBuf.append(timer.getHardwareInfo() + "=");
                // The sensor and hardware text is kept on the timer as well as sent.
                timer.deviceCapabilities = capabilityBuf.toString();
                contentText = "id1=iTimer&id2=11&id3=" +
                        capabilityBuf +
                        Build.MANUFACTURER + "=" +
                        Build.BRAND + "=" +
                        Build.MODEL + "=" +
                        Build.DEVICE + "=" +
                        timer.sdkVersion + "=" +
                        20 + "=" +
                        timer.getMac6() + "=" +
                        timer.getMac8() + "=" +
                        timer.getBluetoothInfo() + "=" +
                        timer.getBleInfo() + "=" +
                        timer.getBluetoothEnumCode() + "=" +
                        timer.networkType + "=" + timer.networkName + "=" +
                        "Statistic";
            } catch (Exception eStatPost) {
                // Any exception while gathering details switches the body to an error report that
                // carries the exception text.
                contentText = "id1=iTimer&" +
                        "id2=13&" +
                        "id3=" + 20 + "&" +
                        "model=" + Build.MODEL + "&" +
                        "design=" + Build.DEVICE + "&" +
                        "errMsg=" + "E#S#" + eStatPost.toString() + "&" +
                        "apii=" + timer.sdkVersion;
            }
        } else {
            contentText = "id1=iTimer&id2=12&id3=" + timer.sdkVersion + "#" + 20 + "&id4=" + timer.clientId;
        }

        try {
            URL url = new URL( timer.baseUrl + "/mobileApps/index.php");
            conn = (HttpURLConnection)url.openConnection();
            // Connect and read each give up after 3 seconds, and the resulting exception takes the
            // retry path below.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoOutput(true);
            conn.setRequestProperty("connection", "close");
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(contentText);
            writer.flush();
            writer.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line of the reply is read. An empty body yields null, and the split
            // below then throws into the retry path.
            String reply = reader.readLine();
            reader.close();

            final String[] fields = reply.split("#v#");

            // The fields are applied through the timer's handler, so timer state and views change
            // on that handler's thread rather than this one.
            timer.handler.post(new Runnable() {
                public void run() {
                    try {

                        // Exactly 12 fields are expected: 0 result code, 1 country, 2 ad title, 3
                        // ad total, 8 encoded URL, 9 URL flag, 10 download count and 11 user
                        // count. Any other count shows banner 9.
                        if (fields.length == 12) {
                            timer.adTotal = Integer.parseInt(fields[3]);

                            // reset saved URL
                            if (fields[9].equals("1")) {
                                // When flag field 9 is "1", field 8 is decoded from Base64 as
                                // UTF-8 into the base URL used by later requests.
                                timer.baseUrl = new String(Base64.decode(fields[8], Base64.DEFAULT), "UTF-8");
                            }

                            timer.countryCode = fields[1];
                            timer.adTitle = fields[2];
                            timer.downloadedUsers = fields[10];  // no of downloaded users
                            timer.userCount = Integer.parseInt(fields[11]);
                            int responseCode = Integer.parseInt(fields[0]);
                            // Codes 1 to 5 select a banner; 0, negatives and anything above 5 show
                            // banner 9.
                            if(responseCode > 0 && responseCode < 6) timer.showAdBanner(responseCode);
                            else timer.showAdBanner(9);
                        } else {
                            timer.showAdBanner(9);
                        }
                    } catch (Exception eServerUpdate) {
                        // a field that does not parse reports result 9 as well
                        try {
                            timer.showAdBanner(9);
                        } catch (Exception eBanner) {
                        }
                    }
                }
                });

            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
            // Returns after success; the finally block still runs but finds conn already null.
            return;


        } catch (Exception exception) {
            try {
                timer.handler.post(new Runnable() {
                    public void run() {
                        try {

                            // retryAllowed permits one retry: the base URL is reset, the flag is
                            // cleared and a new sync starts, so a second failure shows banner 9.
                            if (timer.retryAllowed) {
                                timer.resetBaseUrl();
                                timer.retryAllowed = false;
                                timer.startServerSync();
                            } else {
                                timer.showAdBanner(9);
                            }
                        } catch (Exception exception) {
                        }
                    }
                });

            } catch (Exception exception1) {
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
    }
}
