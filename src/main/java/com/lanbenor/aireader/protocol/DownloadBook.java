/*
 * Fetches one item of a book with a GET to /users/me/ireader/<bookId>/download/<itemId>, issued
 * from the constructor, and hands the body back as a UTF-8 string instead of a parsed object.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.OnProtResponseParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DownloadBook extends AireaderProtocol {
    /**
     * Joins the stream's lines with \n and adds one after the last line too; a null stream gives
     * null, and a failure is rethrown carrying only its message.
     */
    public String asString(InputStream is) throws Exception {
        String res = null;
        
        try{
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer buf = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buf.append(line).append("\n");
                }
                res = buf.toString();
            }
        }catch(Exception e){
            Log.d ( "GetImage", "Exception:" + e.getMessage() );
            throw new Exception( e.getMessage() );
        }
        
        return res;
    }
    
	private DownloadBook() {
	}

    OnProtResponseParser protResponse;
	public DownloadBook( int MessageCode, String bookId, String itemId, OnProtocolResponseListener callback ) {
		super( "/users/me/ireader/"+bookId+"/download/"+itemId );
		
		// Installed before the GET is sent so that the response goes through it; a read failure
		// yields null rather than an exception.
		protResponse = new OnProtResponseParser() {

            @Override
            public Object parseresponse( InputStream is ) {
                String string = null;
                try {
                    string = asString( is );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return string;
            }

        };
        this.setOnProtResponseParser( protResponse );
		Log.d ( "DownloadBook", "" );
		AireaderProtGet( "DownloadBook", MessageCode, callback );
	}
	
}
