/*
 * Parses store information JSON into a bundle. The first element of the "data" array supplies the
 * store id under "ooi" and the phone under "tel", and optional working hours become per-day
 * "startN" and "endN" strings. Null input, an empty array and a JSON error all write status false
 * and an empty "ooi".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StoreInfoTask extends BaseTask<Bundle> {


    StoreInfoTask(Context context,
                  TaskListener taskListener) {
        super(context, taskListener);

    }


    /**
     * Static, so it can be called without a task instance; it fills the caller's bundle in place.
     */
    static void parseStoreInfo(Bundle bundle, String data) {
        if (data == null) {
            bundle.putBoolean("status", false);
            bundle.putString("ooi", "");
        } else {
            Log.d("mymy " + "raw json", data);
            try {
                JSONObject dataJson = new JSONObject(data);
                JSONArray dataArray = dataJson.getJSONArray("data");
                // An empty array counts as no store, and elements after the first are ignored.
                if (dataArray == null || dataArray.length() <= 0) {
                    bundle.putBoolean("status", false);
                    bundle.putString("ooi", "");
                } else {
                    JSONObject resp = dataArray.getJSONObject(0);
                    String ooi = resp.getString("id");
                    String phone = resp.getString("tel");
                    bundle.putBoolean("status", true);
                    bundle.putString("ooi", ooi);
                    bundle.putString("tel", phone);
                    // Without "working_hours", the bundle says working false and carries no start
                    // or end keys.
                    if (resp.has("working_hours")) {
                        bundle.putBoolean("working", true);
                        JSONObject hoursJson = resp.getJSONObject("working_hours");
                        JSONArray hoursArray = hoursJson.getJSONArray("hours");
                        for (int i = 0; i < hoursArray.length(); i++) {
                            JSONObject hoursItem = hoursArray.getJSONObject(i);

                            String day = hoursItem.getString("day");
                            // day index: mon = 0 ... sun = 6, unknown days fall back to 0
                            String date = "0";
                            if (day.contentEquals("mon")) {
                                date = "0";
                            } else if (day.contentEquals("tue")) {
                                date = "1";
                            } else if (day.contentEquals("wed")) {
                                date = "2";
                            } else if (day.contentEquals("thu")) {
                                date = "3";
                            } else if (day.contentEquals("fri")) {
                                date = "4";
                            } else if (day.contentEquals("sat")) {
                                date = "5";
                            } else if (day.contentEquals("sun")) {
                                date = "6";
                            }
                            // For example, {"day":"wed","start":"09:00","end":"17:00"} stores
                            // start2 and end2. A repeated or unknown day overwrites the earlier
                            // entry at that index.
                            bundle.putString("start" + date, hoursItem.getString("start"));
                            bundle.putString("end" + date, hoursItem.getString("end"));

                        }

                    } else {
                        bundle.putBoolean("working", false);

                    }
                }
            } catch (JSONException e) {
                // A failure partway through resets status and "ooi", but "tel", "working" and any
                // hours already written stay in the bundle.
                e.printStackTrace();
                bundle.putBoolean("status", false);
                bundle.putString("ooi", "");
            }
        }
    }


}
