/*
 * Builds or requests the download address of an app identified by id under /apps/<id>/download.
 * getDownloadAppUrl writes the device values into the shared AireaderData instance, adds them as
 * query parameters and returns the generated URI without sending anything. The eight-argument
 * constructor stores the same values, installs a parser that returns the body as text, and issues
 * a GET at once.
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

public class DownloadApp extends AireaderProtocol {
    /**
     * Reads the stream as UTF-8 line by line and ends every line with \n, so CRLF endings become
     * \n and a final newline is always present. A null stream gives null, and a read failure is
     * rethrown as a plain Exception that carries only the message.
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
    
    public DownloadApp( String id ) {
        super( "/apps/"+id+"/download" );
    }

    public String getDownloadAppUrl( String client, int w, int h, int os, int memory ) {
        //append classes param to protocol
        AireaderData protData = AireaderData.getInstance();
        protData.set_w(w);
        protData.set_h(h);
        protData.set_os(os);
        protData.set_memory(memory);
        protData.set_client(client);
        // Switches the base to APP_BASE_URL before building, so the returned URI is built on that
        // address.
        setServerUri( APP_BASE_URL );
        addParam( "_ver" ,  "1.0" );
        addParam( "_client" ,  protData.get_client() );
        // _ver and _client are always added, while w, h, os and memory are added only when above
        // 0. Passing 0 therefore omits a value: w=720 with h=0 adds only w.
        if( protData.get_w() > 0 )
        {
            addParam( "w" , protData.get_w() );
        }
        if( protData.get_h() > 0 )
        {
            addParam( "h" , protData.get_h() );
        }
        if( protData.get_os() > 0 )
        {
            addParam( "os" , protData.get_os() );
        }
        if( protData.get_memory() > 0 )
        {
            addParam( "memory" , protData.get_memory() );
        }

        return generateUri( );
    }
    
    OnProtResponseParser protResponse;
    //constructor
    public DownloadApp( int MessageCode, String client, String id, int w, int h, int os, int memory, OnProtocolResponseListener callback ) {
        super( "/apps/"+id+"/download" );
        //append classes param to protocol
        AireaderData protData = AireaderData.getInstance();
        protData.set_w(w);
        protData.set_h(h);
        protData.set_os(os);
        protData.set_memory(memory);
        protData.set_client(client);
        
        // The parser turns the response into a String; if reading fails, the exception is printed
        // and null is returned as the parsed result.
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

        //output debug information
        Log.d ( "DownloadApp", "" );
        //request async http
        AireaderProtGet ( "DownloadApp", MessageCode, callback );
    }
}
