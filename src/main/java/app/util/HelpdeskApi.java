/*
 * Talks to a helpdesk web API and mirrors its messages into the app's content provider. request
 * builds the POST body for an endpoint path, adds the stored account token and the device uuid,
 * sends it through HttpPoster to baseUrl plus that path, and parses the reply's data field into a
 * HelpdeskResponse. syncMessages takes a JSON array of one card's messages and writes each to the
 * messages table in a single batch, updating rows whose msg_id already exists and inserting the
 * rest.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.RemoteException;
import android.util.Log;

import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HelpdeskApi   {

    private HttpPoster client;
    private String baseUrl;
    private Context context;
    public static final String[] cardKeys = {"card_id", "to", "from","lastupdate","limit"};
    public static final String[] messageKeys = {"card_id", "msg","image"};

    /**
     * Inner class, so instances need an enclosing HelpdeskApi; json stays null whenever success is
     * false.
     */
    public final class HelpdeskResponse {
        public JSONObject json;
        public Boolean success;
    }

    public HelpdeskApi(Context context, String baseUrl) {
        this.context = context;
        client = new HttpPoster();
        this.baseUrl = baseUrl;
    }

	/************** User **************/

    protected final String getAuthToken() {
        // Uses the first account of the app's configured account type; with no such account the
        // token is null and callers leave it out of the request.
        AccountManager am = AccountManager.get(this.context);
        Account[] accounts = am.getAccountsByType(context.getResources().getString(R.string.account_type));
        return accounts.length > 0 ? am.getUserData(accounts[0], "token") : null;
    }

    /**
     * Walks the array from last to first and returns the smallest timestamp, or -1 for an empty
     * array. For example, timestamps 300, 100, 200 are visited as 200, 100, 300, so olderTime
     * becomes 200, then 100, and 100 is returned.
     */
    protected final long syncMessages(JSONArray messages, String cardId, boolean refresh) throws JSONException
    {
        ContentValues values;
        JSONObject message;

        ContentResolver resolver = context.getContentResolver();

        // A refresh first deletes every stored message of this card; the delete runs at once,
        // outside the batch, so it stands even if the batch later fails.
        if (refresh) {
            resolver.delete(CardProvider.MSGS_URI, "card_id LIKE ?",
                    new String[]{cardId});
        }
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        String msgid;
        long timestamp;
        long olderTime = -1;
        for (int i = messages.length() - 1; i >= 0; --i) {

            values = new ContentValues();
            // A missing field makes getString or getLong throw JSONException, which ends the
            // method before the batch is applied.
            message = messages.getJSONObject(i);
            msgid = message.getString("msg_id");
            timestamp = message.getLong("timestamp");

            Log.d("mymy json update msg",msgid+";"+timestamp+";"+message.getString("msg"));
            if(olderTime>timestamp || olderTime<0) olderTime=timestamp;

            values.put("card_id", cardId);
            values.put("image", message.getString("image"));
            values.put("msg", message.getString("msg"));
            values.put("usertype", message.getString("user_type"));
            values.put("username", message.getString("username"));
            values.put("msg_id", msgid);

            values.put("status", "A");

            values.put("timestamp", timestamp);

            // Existence is checked against stored rows before the batch runs, so a msg_id that
            // appears twice in one array and is not yet stored produces two inserts.
            Cursor c =resolver.query(CardProvider.MSGS_URI, new String[]{"msg_id"}, "msg_id LIKE ?", new String[]{msgid}, null);

            if (c != null && c.getCount() > 0) {
                batch.add(ContentProviderOperation.newUpdate(CardProvider.MSGS_URI).withValues(values).withSelection("msg_id LIKE ?", new String[]{msgid}).build());
                c.close();
            }else{
                if (c != null) {
                    c.close();
                }
                batch.add(ContentProviderOperation.newInsert(CardProvider.MSGS_URI).withValues(values).build());
            }
        }

        // On RemoteException or OperationApplicationException the stack trace is printed,
        // observers are not notified, and olderTime is still returned.
        try {
            resolver.applyBatch("com.synera.card.client.mockup", batch);
            resolver.notifyChange(CardProvider.MSGS_URI, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        Log.d("mymy older time",String.valueOf(olderTime));
        return olderTime;
    }

    /**
     * name and value are parallel arrays read by the index of value, so name must be at least as
     * long as value.
     */
    protected final HelpdeskResponse request(final String type, final String[] name, final String[] value) {
        okhttp3.Headers headers;
        okhttp3.RequestBody body;
        Boolean useToken = true;
        // Only checkinvalidapp is sent without token and uuid, and only when it has parameters;
        // postmsg alone is sent as a multipart body.
        if (type.contentEquals("api/helpdesk/checkinvalidapp")) useToken=false;

        boolean multi_part = false;
        if (type.contentEquals("api/helpdesk/postmsg")){
            multi_part = true;

        }
        if (value.length > 0) {
            if(multi_part){
                int size = value.length;

                okhttp3.MultipartBody.Builder bodyMerge = new okhttp3.MultipartBody.Builder();
                bodyMerge.setType(okhttp3.MultipartBody.FORM);

                for (int i = 0 ; i < size; i++) {
                    // Null values are skipped in multipart bodies; a parameter named image, in any
                    // letter case, is read as a file path and sent as image/jpg file content.
                    if (value[i] != null ) {
                        if(name[i].equalsIgnoreCase("image")){
                            String tmp[]={"Content-Disposition", "form-data; name=\"image\""};
                            headers= okhttp3.Headers.of(tmp);
                            bodyMerge.addPart(okhttp3.MultipartBody.Part.create(headers, okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpg"), new File(value[i]))));
                            bodyMerge.addFormDataPart("image", value[i], okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpg"), new File(value[i])));
                        }else{
                            bodyMerge.addFormDataPart(name[i], value[i]);
                        }


                    }
                }
                //insert token in form_data
                if(useToken){
                    String tokenstr=getAuthToken();
                    // The token is left out when no account exists, while uuid is always added.
                    if(tokenstr!=null) bodyMerge.addFormDataPart("token", tokenstr);
                    bodyMerge.addFormDataPart("uuid", CardApi.getDeviceUuid(context));
                }
                body=bodyMerge.build();

            }else{
                okhttp3.FormBody.Builder bodyMerge = new okhttp3.FormBody.Builder();


                int size = value.length;

                for (int i = 0 ; i < size; i++) {
                    Log.d("mymy param",name[i]+";"+value[i]);
                    bodyMerge.add(name[i], value[i]);
                }
                if(useToken) {

                    String tokenstr=getAuthToken();
                    if(tokenstr!=null){
                        bodyMerge.add("token", tokenstr);
                        Log.d("mymy param","token;[hidden]");
                    }

                    bodyMerge.add("uuid", CardApi.getDeviceUuid(context));
                    Log.d("mymy param","uuid;"+CardApi.getDeviceUuid(context));
                }

                body = bodyMerge.build();
            }
        } else {
            // With no parameters, token (when an account exists) and uuid are sent for every
            // endpoint, checkinvalidapp included.
            okhttp3.FormBody.Builder bodyMerge = new okhttp3.FormBody.Builder();
            if(getAuthToken()!=null) bodyMerge.add("token", getAuthToken());
            bodyMerge.add("uuid", CardApi.getDeviceUuid(context));
            body = bodyMerge.build();
        }
        HelpdeskResponse output = new HelpdeskResponse();

        BaseBundle result = client.postRequest(baseUrl + type, body);

        // success becomes true only after the data field parses as a JSON object; a null result,
        // missing data or bad JSON leaves it false and json null.
        output.success = false;
        try {
            String rawdata =result.getString("data");
                Log.d("mymy helpdeskjson Command",type+";");

            for(int i=0;i<value.length;i++){
                Log.d("mymy helpdeskjson param", name[i]+"="+value[i]);
            }
                Log.d("mymy helpdeskjson rawdata",rawdata);
            output.json = new JSONObject(rawdata);
            output.success = true;
        } catch (JSONException e) {
            e.getLocalizedMessage();
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        return output;
    }
}
