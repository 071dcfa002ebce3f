/*
 * Requests image records for one or more image packages at a given width and height and turns the
 * JSON reply into ImageResInd objects with a custom parser rather than a Gson class. Package ids,
 * size and type ids go to the AireaderData object, a parser is installed with
 * setOnProtResponseParser, and only then is AireaderProtGet called. The first constructor keeps
 * the first image of each package; the overload with a leading Boolean keeps every image of each
 * package as a list. Both parsers read the body through asString and fall back to app_icon when no
 * type ids are given.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.OnProtResponseParser;
import com.lanbenor.aireader.protocol.bean.ImageResInd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetImage extends AireaderProtocol {

    /**
     * Image type ids; the reply nests image arrays under these strings, and app_icon is the type
     * both parsers look up when imageTypeIds is null.
     */
    public static final String app_icon = "2";
    public static final String startupScreen = "6";
    public static final String book_icon = "7";
    public static final String book_detailIcon = "8";
    public static final String book_bookshelfIcon = "9";
    public static final String book_promotionGraphic = "10";
    public static final String user_icon = "11";

    /**
     * Parser built by whichever constructor runs; each constructor assigns it and then passes it
     * to setOnProtResponseParser.
     */
    OnProtResponseParser protResponse;

    /**
     * Reads the whole stream as UTF-8 text, appending a newline after every line, so a two-line
     * body a, b becomes "a\nb\n". A null stream gives null, not an empty string. Any read failure
     * is logged and rethrown as a plain Exception carrying only the message.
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

    /**
     * Blocks construction without request parameters.
     */
    private GetImage() {

    }

    /**
     * Single-image variant: maps each package key in the reply to one ImageResInd.
     */
    public GetImage(int MessageCode, String imagePkgIds, int w, int h, String imageTypeIds,
            OnProtocolResponseListener callback) {
        super("/apps/image");
        AireaderData protData = AireaderData.getInstance();
        protData.set_imagePkgIds(imagePkgIds);
        protData.set_w(w);
        protData.set_h(h);
        protData.set_imageTypeIds(imageTypeIds);

        // The result is a Map from package key to ImageResInd and is never null: a null or
        // unreadable stream, or a body that is not a JSON object, gives an empty map.
        protResponse = new OnProtResponseParser() {

            @Override
            public Object parseresponse(InputStream is) {
                String string = null;
                try {
                    string = asString(is);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map<String, ImageResInd> map = new HashMap<String, ImageResInd>();
                if (string != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(string);
                    } catch (JSONException e1) {

                        e1.printStackTrace();
                    }
                    if (json == null) {
                        return map;
                    }
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // imageTypeIds is used whole as the lookup key; with imageTypeIds null and
                        // a reply {"12":{"2":[{...}]}}, type is "2" and the record under package
                        // "12" is read.
                        String type = imageTypeIds;
                        if (imageTypeIds == null) {
                            type = app_icon;
                        }

                        JSONArray imageArray = null;

                        try {
                            // Only element 0 is read; a missing type key, an empty array or a
                            // missing field throws JSONException, which skips just this package so
                            // the other packages still appear in the map.
                            imageArray = json.getJSONObject(key).getJSONArray(type);
                            ImageResInd iri = new ImageResInd();
                            iri.setUri(imageArray.getJSONObject(0).getString("uri"));
                            iri.setId(imageArray.getJSONObject(0).getLong("id"));
                            iri.setIdx(imageArray.getJSONObject(0).getInt("idx"));
                            iri.setImagePkg(imageArray.getJSONObject(0).getLong("imagePkg"));
                            iri.setImageType(imageArray.getJSONObject(0).getLong("imageType"));
                            iri.setWidth(imageArray.getJSONObject(0).getLong("width"));
                            iri.setHeight(imageArray.getJSONObject(0).getLong("height"));
                            map.put(key, iri);
                        } catch (JSONException e) {
                            Log.e("GetImage", "key=" + key + " type=" + type + " image url not found");
                            continue;
                        }

                    }
                }
                return map;
            }

        };

        this.setOnProtResponseParser(protResponse);

        Log.d("GetImage", "");
        AireaderProtGet("GetImage", MessageCode, callback);
    }

    /**
     * Multi-image variant, selected by the leading Boolean; parameters are stored in AireaderData
     * the same way as in the first constructor.
     */
    public GetImage(Boolean multi, int MessageCode, String imagePkgIds, int w, int h,
            String imageTypeIds, OnProtocolResponseListener callback) {
        super("/apps/image");
        AireaderData protData = AireaderData.getInstance();
        protData.set_imagePkgIds(imagePkgIds);
        protData.set_w(w);
        protData.set_h(h);
        protData.set_imageTypeIds(imageTypeIds);

        // The result is a Map from package key to a List of every ImageResInd found under the type
        // key.
        protResponse = new OnProtResponseParser() {

            @Override
            public Object parseresponse(InputStream is) {
                String string = null;
                try {
                    string = asString(is);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map<String, List<ImageResInd>> map = new HashMap<String, List<ImageResInd>>();
                if (string != null) {
                    JSONObject json;
                    try {
                        json = new JSONObject(string);
                        // Unlike the single-image parser, one JSONException anywhere ends the
                        // loop: packages already read stay in the map, while the failing package
                        // and any not yet reached are left out.
                        Iterator<String> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String type = imageTypeIds;
                            if (imageTypeIds == null) {
                                type = app_icon;
                            }
                            JSONArray imageArray = json.getJSONObject(key).getJSONArray(type);
                            // each package gets its own list of images
                            List<ImageResInd> multiImage = new ArrayList<ImageResInd>();
                            for (int i = 0; i < imageArray.length(); i++) {

                                ImageResInd iri = new ImageResInd();
                                iri.setUri(imageArray.getJSONObject(i).getString("uri"));
                                iri.setId(imageArray.getJSONObject(i).getLong("id"));
                                iri.setIdx(imageArray.getJSONObject(i).getInt("idx"));
                                iri.setImagePkg(imageArray.getJSONObject(i).getLong("imagePkg"));
                                iri.setImageType(imageArray.getJSONObject(i).getLong("imageType"));
                                iri.setWidth(imageArray.getJSONObject(i).getLong("width"));
                                iri.setHeight(imageArray.getJSONObject(i).getLong("height"));
                                multiImage.add(iri);
                            }
                            // The list is put only after all its elements parse, so a package
                            // never appears with a partial list.
                            map.put(key, multiImage);
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                }
                return map;

            }

        };

        this.setOnProtResponseParser(protResponse);

        Log.d("GetImage", "");
        AireaderProtGet("GetImage", MessageCode, callback);
    }

}
