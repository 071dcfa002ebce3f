/*
 * Works with the /client/package path in two ways. The public no-argument constructor only sets
 * the path, so getDownloadNewVersionUrl can add token and version parameters and return the built
 * URI without sending anything. The other constructor installs a parser that returns the raw body
 * text and sends the request with AireaderProtGet.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.OnProtResponseParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GetPackage extends AireaderProtocol {

    /**
     * Reads the stream as UTF-8 with a newline after each line; returns null for a null stream and
     * rethrows read failures as a plain Exception carrying only the message.
     */
    public String asString(InputStream is) throws Exception {
        String line;
        String res = null;
        try {
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer buf = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    buf.append(line).append("\n");
                }
                res = buf.toString();
            }
            return res;
        } catch (Exception e) {
            Log.d("GetImage", "Exception:" + e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

    OnProtResponseParser protResponse;

    public GetPackage() {
        super("/client/package");
    }

    /**
     * device_token is added only when non-null; ver is fixed at "1.0", and current_version comes
     * from get_appStoreVersion().
     */
    public String getDownloadNewVersionUrl(){
        AireaderData protData = AireaderData.getInstance();
        addParam("access_token", protData.get_access_token());
        if (protData.get_device_token() != null) {
            addParam("device_token", protData.get_device_token());
        }
        addParam("ver", "1.0");
        addParam("current_version", protData.get_appStoreVersion());
        return generateUri();
    }

    public GetPackage(int MessageCode, OnProtocolResponseListener callback) {
        super("/client/package");

        protResponse = new OnProtResponseParser() {

            @Override
            public Object parseresponse(InputStream is) {
                String string = null;
                try {
                    string = asString(is);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return string;
            }

        };

        this.setOnProtResponseParser(protResponse);

        Log.d("GetPackage", "");
        AireaderProtGet("GetPackage", MessageCode, callback);
    }

}
