/*
 * Shows a full-screen splash page from a bundled HTML file in a WebView, with a button that opens
 * MainCnActivity, and sets an "Init" flag in shared preferences. A launch that carries the EXIT
 * extra instead ends the activity and the process. Otherwise a background task shows a dialog and
 * reads massage.json from assets. It pairs each image in the "myimages" folder with a title and
 * content from the "cn" section and collects DownloadDataObj entries in the shared datas field. On
 * the main thread those entries go into the ImageDbHelper database, the table is printed and the
 * dialog closes three seconds later.
 */
package com.developer.cd432rs.eMassage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.developer.cd432rs.eMassageCn.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sqlite.DownloadDataObj;
import sqlite.ImageDbHelper;

public class SplashNewActivity extends AppCompatActivity {
    private static final String PREFS_NAME = "eMassageCn";
    private static final String KEY = "com.developer.cd432rs.eMassageCn";
    private SharedPreferences mSharedPreferences;
    private WebView mWebView;
    /**
     * Reset in onPreExecute, refilled by readJsonData on the worker thread and read by insertToDB
     * on the main thread.
     */
    private ArrayList<DownloadDataObj> datas;
    private ImageDbHelper imgDB;
    private Button mButton;
    private Context mContext;
    private MyApp mApp;
    private LoadDataTask mLoadDataTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_new);
        // Set the Activity to fullscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mContext = this;
        mApp = (MyApp) getApplication();
        // Passing EXIT=true closes the app: finish ends this screen and killProcess ends the whole
        // process, so none of the setup in the other branch runs.
        boolean isExit = getIntent().getBooleanExtra("EXIT",false);
        if(isExit){
            this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());

        } else {
            // commit writes the flag synchronously, before any view or load work starts.
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("Init", true).commit();
            initWebView();
            initConfirmBtn();
            initData();
        }
    }

    private void initData() {
        mLoadDataTask = new LoadDataTask();
        mLoadDataTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog goes with this screen; the delayed dismiss then finds it gone.
        if (mLoadDataTask != null) {
            // The task is null when the EXIT branch ran, because initData is not called there.
            mLoadDataTask.dialog.dismiss();
        }
    }

    private void initWebView() {
        mWebView = findViewById(R.id.webView1);
        // JavaScript is turned on so the bundled page can run its scripts; the scroll bars overlay
        // the content and do not fade.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
        // Setting any WebViewClient keeps link navigation inside this WebView instead of passing
        // it to another app.
        mWebView.setWebViewClient(new MassageWebViewClient());
        mWebView.loadUrl("file:///android_asset/splashpage/cn_index.html");

    }

    private void initConfirmBtn() {
        mButton = findViewById(R.id.confirm_btn);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish only marks the activity to close, so the startActivity below still runs
                // and MainCnActivity takes the splash's place in the back stack.
                SplashNewActivity.this.finish();
                Intent i = new Intent(SplashNewActivity.this, MainCnActivity.class);
                SplashNewActivity.this.startActivity(i);
            }
        });
    }

    /**
     * Returns true as soon as one listed network type reports CONNECTED. Unsupported types give
     * null and are skipped, and any exception gives false.
     */
    public boolean isNetworkAvailable() {
        final int[] networkTypes = {
                ConnectivityManager.TYPE_BLUETOOTH,
                ConnectivityManager.TYPE_DUMMY,
                ConnectivityManager.TYPE_ETHERNET,
                ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_MOBILE_DUN,
                ConnectivityManager.TYPE_MOBILE_HIPRI,
                ConnectivityManager.TYPE_MOBILE_MMS,
                ConnectivityManager.TYPE_MOBILE_SUPL,
                ConnectivityManager.TYPE_VPN,
                ConnectivityManager.TYPE_WIFI,
                ConnectivityManager.TYPE_WIMAX};

        try {
            // get all network info
            ConnectivityManager connect = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            for (int networkType : networkTypes) {
                // get network info for each type
                final NetworkInfo info = connect.getNetworkInfo(networkType);
                if (info != null
                        && info.getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }


    /**
     * Reads the massage.json asset into a UTF-8 string. The buffer is sized from available() and
     * filled with a single read. An IOException is printed and gives null.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open("massage.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Expects massage.json to hold cn.title and cn.content objects keyed by image name. Each file
     * in "myimages" loses ".jpg" to form the key, so "a1.jpg" looks up cn.title.a1 and
     * cn.content.a1 and keeps its full name in the image URL. A missing key throws JSONException,
     * which ends the loop and keeps the entries built so far.
     */
    private void readJsonData() {
        try {
            String asset[] = getAssets().list("myimages");
            JSONObject jsonObject = new JSONObject(loadJSONFromAsset());
            JSONObject acupoints = jsonObject.getJSONObject("cn");
            datas = new ArrayList<DownloadDataObj>();
            JSONObject titleObject = acupoints.getJSONObject("title");
            JSONObject contentObject = acupoints.getJSONObject("content");
            for (int i = 0; i < asset.length; i++) {
                String imageName = asset[i].replace(".jpg", "");

                String title = titleObject.getString(imageName);
                String content = contentObject.getString(imageName);
                String img1name = "file:///android_asset/myimages/" + asset[i];

                // Built from four values: the bare name, title, content and a single image URL.
                DownloadDataObj data = new DownloadDataObj(imageName, title, content, img1name);

                datas.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens its own helper, prints each entry and calls insert for it, then closes the helper; an
     * empty list inserts nothing.
     */
    private void insertToDB(Context context) {
        imgDB = new ImageDbHelper(context);
        imgDB.open();
        System.out.println("datas size : " + datas.size());
        for (int i = 0; i < datas.size(); i++) {
            String index = datas.get(i).getIndex();
            String title = datas.get(i).getTitle();
            String content = datas.get(i).getContent();
            String img1name = datas.get(i).getImg1name();
            String img2name = datas.get(i).getImg2name();
            System.out.println(index + "--" + title + "--" + content + "--" + img1name + "--" + img2name);
            imgDB.insert(index, title, content, img1name, img2name);
        }
        imgDB.close();
    }

    /**
     * Parses a reply carrying status, version and acupoints. When status is "success", each
     * acupoint object supplies a title, content and two picture URLs. The pictures are saved under
     * the entry's title, and that title is stored as the image name. datas must already be a list.
     * Returns false only on a JSONException; any other status returns true and adds nothing.
     */
    private boolean readJsonDataFromServer(String jsonS) {

        try {
            JSONObject jsonObject = new JSONObject(jsonS);
            if (jsonObject.getString("status").equals("success")) {
                JSONObject versionJsonObject = jsonObject.getJSONObject("version");
                JSONObject acupoints = jsonObject.getJSONObject("acupoints");
                Iterator<String> keySet = acupoints.keys();
                while (keySet.hasNext()) {
                    String title = keySet.next();
                    JSONObject fieldObject = acupoints.getJSONObject(title);
                    String title2 = fieldObject.getString("title");
                    String content = fieldObject.getString("content");
                    String pic1 = fieldObject.getString("pic1");
                    String pic2 = fieldObject.getString("pic2");
                    downloadImg(title2, pic1);
                    String img2 = null;
                    if (pic2 != null) {
                        img2 = title2;
                        downloadImg(title2, pic2);
                    }
                    System.out.println(title2 + "==" + content + "==" + pic1 + "==" + pic2);
                    DownloadDataObj data = new DownloadDataObj(title2, content, title2, img2);

                    datas.add(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 圖片下載
     *
     * @param src 圖片存放的檔名
     * @param url 圖片URL
     */
    private void downloadImg(String src, String url) {
        // Does blocking network and file work, so it belongs off the main thread. The picture is
        // decoded and re-encoded as JPEG at quality 100 into a private app file named src. Any
        // failure is printed and swallowed, so the caller gets no sign of it.
        try {
            // converting into URL
            URL imageUrl = new URL(url);
            // converting URL to connection
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            // receiving stream from connection
            // converting stream to Bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            // 儲存到 file 目錄
            FileOutputStream outputStream = mContext.openFileOutput(src, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            //  now close connection
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新本地穴道json檔
     * @param add 新增的穴道json
     * @param content 現在有的穴道json
     */
    private void updateData(JSONArray add, JSONObject content){
        try {
            JSONObject oldJsonObject = new JSONObject(loadJSONFromAsset());
            for(int i = 0; i < add.length(); i ++){

            }

            writeToFile("WHAT THE FUCK !!");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 將 String 寫入 massage.json 檔中
     * @param data 要寫入 massage.json 的資料
     */
    private void writeToFile(String data) {
        File file = null;
        try {
            file = new File("file:///android_asset/massage.json");
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(data);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as the older splash task, but the dialog text comes from string
     * resources and the entries come from massage.json.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, String> {
        AlertDialog dialog;
        AlertDialog.Builder builder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            builder = new AlertDialog.Builder(SplashNewActivity.this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.check_data_version);
            // Gives the worker a fresh list before readJsonData replaces it.
            datas = new ArrayList<DownloadDataObj>();
            dialog = builder.create();
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return loadJsonInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadResult(result);
        }

        /**
         * readJsonData catches its own errors, so this reports success after any outcome, and the
         * database step runs even when the list is empty.
         */
        protected String loadJsonInBackground(Void... params) {
            readJsonData();
            return "connectSuccess";
        }

        protected void onLoadResult(String result) {
            super.onPostExecute(result);
            System.out.println("onPostExecute : " + result);
            if (result == "connectSuccess") {

                String filename[] = mContext.fileList();
                for (int i = 0; i < filename.length; i++) {
                    System.out.println("-->" + filename[i]);
                }
                // The rows are inserted first, so the dump below shows them.
                insertToDB(mContext);

                // 取出DB
                SQLiteDatabase db;
                ImageDbHelper myImagesDb = new ImageDbHelper(mContext);
                System.out.println(myImagesDb.getDatabaseName() + "<<<<");
                db = myImagesDb.getReadableDatabase();
                // Reads back every row of ImageTable and prints each column, then closes the
                // cursor, the database and the helper.
                String selectQuery = "select * from ImageTable";
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String index_Id = cursor.getString(cursor.getColumnIndex("_id"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String content = cursor.getString(cursor.getColumnIndex("content"));
                        String img1name = cursor.getString(cursor.getColumnIndex("img1name"));
                        String img2name = cursor.getString(cursor.getColumnIndex("img2name"));
                        System.out.println(index_Id);
                        System.out.println(title);
                        System.out.println(content);
                        System.out.println(img1name);
                        System.out.println(img2name);
                        System.out.println("-----------------------------------");
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                db.close();
                myImagesDb.close();
            }
            // Posted on the main thread's Handler, so the dialog closes there three seconds after
            // the result.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 3000);
        }
    }


    /**
     * Defers to the default handling, which lets the WebView load the URL itself.
     */
    private class MassageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
