/*
 * Requests /search/typeahead with a key and field stored in AireaderData and installs a parser
 * that reads the reply as a JSON array of strings, then calls AireaderProtGet.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TypeAhead extends AireaderProtocol {

    /**
     * Parser built in the constructor and handed to setOnProtResponseParser.
     */
    OnProtResponseParser protResponse;

    /**
     * Same reader as in GetImage: UTF-8 text with a newline after each line, null for a null
     * stream, and failures rethrown as a plain Exception carrying only the message.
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
            Log.d("asString", "Exception:" + e.getMessage());
            throw new Exception(e.getMessage());
        }

    }

    private TypeAhead() {

    }

    public TypeAhead(int MessageCode, String HiLightkey, String field,
            OnProtocolResponseListener callback) {
        super("/search/typeahead");
        AireaderData protData = AireaderData.getInstance();
        protData.set_q(HiLightkey);
        protData.set_c(field);

        protResponse = new OnProtResponseParser() {

            @Override
            public Object parseresponse(InputStream is) {
                // Any exception stops parsing and returns the items read so far, possibly none; a
                // reply ["ab","abc"] gives a list of two strings.
                List<String> res = new ArrayList<String>();
                try {
                    JSONArray jsonArray = new JSONArray(asString(is));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        res.add(jsonArray.getString(i));
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                return res;
            }

        };

        this.setOnProtResponseParser(protResponse);
        Log.d("TypeAhead", "");
        AireaderProtGet("TypeAhead", MessageCode, callback);
    }

}
