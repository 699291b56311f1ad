/*
 * Uploads an image, given as a file or as a bitmap, in a multipart POST to the URL passed to
 * execute, together with a signed, partly AES-encrypted JSON payload built from GameInfo.
 * doInBackground first writes a bitmap to a media file if needed. It then sends the request,
 * parses the JSON reply and reports its statusnote and data, or "fail", to native code through
 * GameUtilJni.
 */
package com.valvatix.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.brasalia.mjq.lib.model.GameInfo;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.util.AESUtil;
import com.brasalia.mjq.lib.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.util.GameUtilJni;
import org.cocos2dx.util.Util;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAsyncTask extends AsyncTask<String,Integer, Boolean>
{

	private static final String TAG = "PostAsyncTask";
	/**
	 * Set by the File constructor, or filled in from the bitmap inside doInBackground when it is
	 * still null.
	 */
	private File imageFile;
	private Context mContext;
	private long length;
	private Bitmap bitmap;
	private static String FORM_TABLE_NAME = "avatar";
	private static String FORM_REPORT_NAME = "screen";
	private static String FORM_STRING_NAME = "report";
	private static String FORM_REPORT_CON = "content";
	private static String FORM_VERSION_NAME = "version";
	/**
	 * msg, data and status keep the last parsed reply fields; only msg and data go to native code.
	 */
	private String msg;
    private String data;
    private int status;
	public PostAsyncTask(Context context,File file)
	{
		mContext = context;
		imageFile = file;
	}

    public PostAsyncTask(Context context, Bitmap bm)
    {
        mContext = context;
        bitmap = bm;
    }

	@Override
	protected Boolean doInBackground(String... params) {
        HttpClient httpclient = new DefaultHttpClient();
		MultipartEntity multipartEntity = new MultipartEntity();
		// params[0] is the upload URL, so execute needs at least one argument.
		HttpPost httppost = new HttpPost(params[0]);
        String postdata = getPostData();
        // With neither a file nor a bitmap, the task ends here without a request or a native
        // callback.
        if(imageFile == null) {
                if(bitmap == null)
                        return false;
                else {
                    // A bitmap-only task is written as a JPEG to a new media file so it can be
                    // sent as a file part.
                    imageFile = Util.getOutputMediaFile();
                    saveMyBitmap(imageFile,bitmap);
                }
        }
		try {
                // The JSON payload is URL-encoded and sent as a UTF-8 text part named postdata,
                // beside the image part named upload.
                String encodedPostData = URLEncoder.encode(postdata,"UTF-8");
                StringBody postDataBody =  new StringBody(encodedPostData,Charset.forName("UTF-8"));
                multipartEntity.addPart("postdata",postDataBody);
			    ContentBody contentBody =new FileBody(imageFile);
                FormBodyPart formBodyPart = new FormBodyPart("upload",contentBody);
				multipartEntity.addPart(formBodyPart);
        } catch (UnsupportedEncodingException e) {
        }
	    httppost.setEntity(multipartEntity);
		try{
			HttpResponse httpResponse = httpclient.execute(httppost);
			int resCode = httpResponse.getStatusLine().getStatusCode();
            // The body is read as a string, with UTF-8 as the fallback charset.
            String response=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
            Log.v("xxx","response="+response);
            try
            {
                // The reply must carry statusnote, data and status; a reply without them, or an
                // upload that fails, tells the native callback "fail".
                JSONObject obj = new JSONObject(response);
                this.msg = obj.getString("statusnote");
                this.data = obj.getString("data");
                this.status = obj.getInt("status");
                GameUtilJni.HeadPicUpdateResult(this.msg,this.data);
            } catch (JSONException e)
            {
                e.printStackTrace();
                GameUtilJni.HeadPicUpdateResult("fail", "");
            }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			GameUtilJni.HeadPicUpdateResult("fail", "");
		} catch (IOException e) {
			e.printStackTrace();
			GameUtilJni.HeadPicUpdateResult("fail", "");
		} finally
		{
			if (httpclient != null)
			{
				// Runs on success and failure alike, so the client's connections are released on
				// every path.
				httpclient.getConnectionManager().shutdown();
			}
		}
		return false;
	}
	@Override
	protected void onPostExecute(final Boolean result)
	{

       super.onPostExecute(result);
	}
    private File saveMyBitmap(File file,Bitmap mBitmap) {
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting; on any exception the method returns null
            // instead of the file.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            file = null;
        }
        return file;
    }

    /**
     * Builds a JSON object with token, op, format, sign and data, where sign is an MD5 hash and
     * data is the gid, cid, ver and os JSON, AES-encrypted with Global.AESKEY and Base64-encoded.
     * On any exception, the fields already put are kept and the partial object is returned.
     */
    private String getPostData(){
        JSONObject obj = new JSONObject();
        try {
            GameInfo gameInfo = GameInfo.instance();
            // Converts milliseconds to whole seconds, so 1700000000123 becomes 1700000000.
            long op =  System.currentTimeMillis()/1000L;
            String format = "json";
            new MD5();
            // The hashed text has no separators, e.g. format=jsonop=1700000000secret= followed by
            // the secret.
            String sign = MD5.getHash("format=" + format + "op=" + op + "secret=" + Global.SECRET, "MD5");
            JSONObject json = new JSONObject();
            json.put("gid", gameInfo.gid+"");
            json.put("cid", gameInfo.channelid+"");
            json.put("ver", gameInfo.versionName+"");
            json.put("os", "1");
            String data = AESUtil.encryptWithBase64(json.toString().getBytes("utf-8"), Global.AESKEY);
            obj.put("token", gameInfo.token);
            obj.put("op",op);
            obj.put("format",format);
            obj.put("sign",sign);
            obj.put("data",data);
        }catch(Exception e){
            e.printStackTrace();
            Log.d("xxx",e.toString());
        }
        return obj.toString();
    }
}
