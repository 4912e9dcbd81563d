/*
 * Sends one restore request over HTTP on a background thread and posts the outcome to the
 * activity's handler so it is applied on the UI thread. The request posts the auth string, stage
 * number, offset and size to the compressed or plain endpoint and reads the first line as a
 * numeric status. Codes 9 and 10 carry data: one line for the count request, every line otherwise.
 * The posted runnable turns negative codes and empty bodies into resultCode, stores the counts for
 * stage 8, or splits the body into responseParts and calls writeImportedData; any exception posts
 * -1.
 */
package com.jalrino.itimer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

class RestoreRequestThread extends Thread
{
    final boolean compressed;
    final int offset;
    final int size;
    private String responseLine = null;
    private String responseBody = "";
    int responseCode = -1;
    final BKRSLoad3L activity;

    HttpURLConnection connection;

    RestoreRequestThread(BKRSLoad3L activity, boolean compressed,
                         int offset, int size)
    {
        this.activity = activity;
        this.compressed = compressed;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public void run()
    {
        BufferedReader reader = null;
        try
        {
            // The compressed endpoint is used with a gzip stream when reading the reply below;
            // both must change together.
            String path = "/mobileApps/iTimerApp/rsN.php";
            if (compressed)
            {
                path = "/mobileApps/iTimerApp/rsC.php";
            }
            String urlStr = activity.serverAddress + path;
            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            // The count request gets 6 s timeouts; data stages may take up to 180 s each for
            // connect and read.
            if (activity.requestType == 8)
            {
                connection.setConnectTimeout(6 * 1000);
                connection.setReadTimeout(6 * 1000);
            } else
            {
                connection.setConnectTimeout(180 * 1000);
                connection.setReadTimeout(180 * 1000);
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("connection", "close");
            OutputStreamWriter writer = new OutputStreamWriter(
                    connection.getOutputStream());

            // The form fields are written unencoded; id3 and id4 carry offset and size, both 0 for
            // stage 1 and the count request.
            String data = "id1=" + activity.authString + "&id2=" + activity.requestType;
            data += ("&id3=" + offset + "&id4=" + size);
            writer.write(data);
            writer.flush();
            writer.close();
            if (compressed)
            {
                GZIPInputStream gzipStream = new GZIPInputStream(
                        connection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(gzipStream, "UTF-8"));
            } else
            {
                reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
            }

            // A first line that is not a number throws, and the outer catch reports -1.
            responseLine = reader.readLine();
            if ((responseLine == null) || (responseLine.equals("")))
            {
                responseBody = null;
            } else
            {
                responseCode = Integer.parseInt(responseLine);
                // Any other non-negative code is treated as an error below by leaving responseBody
                // null.
                if ((responseCode == 9) || (responseCode == 10))
                {
                    if (activity.requestType == 8)
                    {
                        responseBody = reader.readLine();
                    } else
                    {
                        // Each line is followed by "\n", so the body ends with a newline.
                        while ((responseLine = reader.readLine()) != null)
                        {
                            responseBody += responseLine + "\n";
                        }
                    }
                } else
                {
                    responseBody = null;
                }
            }
            reader.close();

            activity.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A negative server code is passed to the activity as is, so the spinner
                        // callback can show its specific message (e.g. -4, -6, -8, -12).
                        if (responseCode < 0)
                        {
                            activity.resultCode = responseCode;
                        } else if ((responseBody == null) || (responseBody.equals("")))
                        {
                            activity.resultCode = -1;
                        } else
                        {
                            if (activity.requestType == 8)
                            {
                                // The count reply must have six '-'-separated fields: the four
                                // table counts, then the backup and expiry times in seconds.
                                String[] fields = responseBody.split("-");
                                if (fields.length == 6)
                                {
                                    activity.intCCDCount = Integer.parseInt(fields[0]);
                                    activity.intCPMCount = Integer.parseInt(fields[1]);
                                    activity.intCPMProgressCount = Integer.parseInt(fields[2]);
                                    activity.intCPMNoteCount = Integer.parseInt(fields[3]);
                                    activity.backupTime = Long.parseLong(fields[4]);
                                    activity.expiryTime = Long.parseLong(fields[5]);
                                    // The next advanceState (from the OK button) then runs stage
                                    // 1.
                                    activity.requestType = 1;
                                    if (activity.saveBackupInfo())
                                    {
                                        activity.resultCode = 12;
                                    } else
                                    {
                                        activity.resultCode = -12;
                                    }
                                } else
                                {
                                    activity.resultCode = -1;
                                }
                            } else
                            {
                                // Each stage uses its own record delimiter, which
                                // writeImportedData relies on.
                                if (activity.requestType == 4)
                                {
                                    activity.responseParts = responseBody.split("\\^");
                                } else if (activity.requestType == 5)
                                {
                                    activity.responseParts = responseBody.split("-_UKEW");
                                } else
                                {
                                    activity.responseParts = responseBody.split("fc4___AA_VGF");
                                }
                                activity.writeImportedData();
                            }
                            // Cleared after use so a later run of this posted block does not see
                            // old data.
                            responseBody = null;
                        }
                    } catch (Exception ex1)
                    {
                        activity.resultCode = -1;
                    }
                }
            });
        } catch (Exception ex)
        {
            // Network and parse failures are posted as -1 so they are reported on the UI thread
            // like every other result.
            try
            {
                activity.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            activity.resultCode = -1;
                        } catch (Exception ex)
                        {
                        }
                    }
                });
            } catch (Exception ex1)
            {
            }
        } finally
        {
            try
            {
                if (reader != null) reader.close();
            } catch (Exception ex)
            {
            }
            // The connection is released whether the request succeeded or failed.
            if (connection != null)
            {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
