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
            String path = "/mobileApps/iTimerApp/rsN.php";
            if (compressed)
            {
                path = "/mobileApps/iTimerApp/rsC.php";
            }
            String urlStr = activity.serverAddress + path;
            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            if (activity.typeParam == 8)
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
            OutputStreamWriter wr = new OutputStreamWriter(
                    connection.getOutputStream());

            String data = "id1=" + activity.authParam + "&id2=" + activity.typeParam;
            data += ("&id3=" + offset + "&id4=" + size);
            wr.write(data);
            wr.flush();
            wr.close();
            if (compressed)
            {
                GZIPInputStream gzi = new GZIPInputStream(
                        connection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(gzi, "UTF-8"));
            } else
            {
                reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
            }

            responseLine = reader.readLine();
            if ((responseLine == null) || (responseLine.equals("")))
            {
                responseBody = null;
            } else
            {
                responseCode = Integer.parseInt(responseLine);
                if ((responseCode == 9) || (responseCode == 10))
                {
                    if (activity.typeParam == 8)
                    {
                        responseBody = reader.readLine();
                    } else
                    {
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

            activity.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (responseCode < 0)
                        {
                            activity.resultCode = responseCode;
                        } else if ((responseBody == null) || (responseBody.equals("")))
                        {
                            activity.resultCode = -1;
                        } else
                        {
                            if (activity.typeParam == 8)
                            {
                                String[] splitCp = responseBody.split("-");
                                if (splitCp.length == 6)
                                {
                                    activity.intCCDCount = Integer.parseInt(splitCp[0]);
                                    activity.intCPMCount = Integer.parseInt(splitCp[1]);
                                    activity.intCPMProgressCount = Integer.parseInt(splitCp[2]);
                                    activity.intCPMNoteCount = Integer.parseInt(splitCp[3]);
                                    activity.lgRecDate = Long.parseLong(splitCp[4]);
                                    activity.lgRecDateExps = Long.parseLong(splitCp[5]);
                                    activity.typeParam = 1;
                                    if (activity.saveProcess())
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
                                if (activity.typeParam == 4)
                                {
                                    activity.otherSplit = responseBody.split("\\^");
                                } else if (activity.typeParam == 5)
                                {
                                    activity.otherSplit = responseBody.split("-_UKEW");
                                } else
                                {
                                    activity.otherSplit = responseBody.split("fc4___AA_VGF");
                                }
                                activity.writeImportedData();
                            }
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
            try
            {
                activity.mHandler.post(new Runnable()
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
            if (connection != null)
            {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
