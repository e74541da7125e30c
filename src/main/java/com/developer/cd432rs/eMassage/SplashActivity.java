/*
 * Shows a disclaimer screen built in code, made of a heading, a scrollable warning and a tappable
 * confirm label that opens MainCnActivity, while a background task loads acupoint entries from the
 * bundled images. The task shows a dialog and lists the "myimages" asset folder off the main
 * thread. It resolves each image's title and content strings through static int fields of
 * ImageResources and collects DownloadDataObj entries in the shared datas field. Back on the main
 * thread it writes those entries into the ImageDbHelper database, prints ImageTable to standard
 * output and dismisses the dialog three seconds later. Every view size is a fraction of the screen
 * size, so the layout scales with the device.
 */
package com.developer.cd432rs.eMassage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.developer.cd432rs.eMassageCn.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import util.DisplayUtil;
import res.ImageResources;
import sqlite.DownloadDataObj;
import sqlite.ImageDbHelper;

public class SplashActivity extends AppCompatActivity {
    public static final String DB_NAME = "MyImagesDb.db";
    private RelativeLayout mContent;
    private TextView mStatement, mWaring, mConfirmBtn;
    private Context mContext;
    private String mLanguage, mSavedVersion, mDataVersion;
    private ArrayList<SymptomInfo> mSymptomInfoList;
    private ArrayList<SymptomData> mSymptomList;
    /**
     * Shared between threads: onPreExecute and loadAssetData each replace it with a new list on
     * their own thread, and insertToDB reads it on the main thread after the load.
     */
    private ArrayList<DownloadDataObj> datas;
    private ImageDbHelper imgDB;
    /**
     * Kept in a field so that onDestroy can reach the dialog the task created.
     */
    private LoadDataTask mLoadDataTask;

    public SplashActivity() {
        mSavedVersion = "0.1";
        mLanguage = "tw";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // execute runs onPreExecute on this thread before it returns, so the dialog is created and
        // shown before the layout below even exists.
        mLoadDataTask = new LoadDataTask();
        mLoadDataTask.execute();

        mSymptomInfoList = new ArrayList<SymptomInfo>();
        for (int i = 0; i < mSymptomInfoList.size(); i++) {
            System.out.println(mSymptomInfoList.get(i).getExplanation());
        }
        // setContentView must come after initLayout, because mContent is only created there.
        initLayout();
        setContentView(mContent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog goes with this screen; the delayed dismiss then finds it gone.
        mLoadDataTask.dialog.dismiss();
    }

    /**
     * Builds a full-screen RelativeLayout and adds three views. The warning is anchored below the
     * statement's id and the button below the warning's id, so those ids are what stack the views
     * into one column.
     */
    private void initLayout() {
        mContent = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mContent.setLayoutParams(contentParams);

        initStatementTextView();
        initWaringTextView();
        initConfirmBtn();
    }

    private void initStatementTextView() {
        // Sizes use integer maths with the multiply done first. On a 1080x1920 screen the
        // statement is 1080*45/55 = 883 px wide and 1920*10/90 = 213 px high; dividing first would
        // truncate 10/90 to 0.
        int textViewHeight = DisplayUtil.getScreenHeight(mContext) * 10 / 90;
        mStatement = new TextView(mContext);
        RelativeLayout.LayoutParams parmas = new RelativeLayout.LayoutParams( DisplayUtil.getScreenWidth(mContext) *45/ 55, DisplayUtil.getScreenHeight(mContext) * 10/90);
        parmas.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mStatement.setLayoutParams(parmas);
        mStatement.setId(R.id.productStatement);
        mStatement.setText(R.string.statement);
        mStatement.setGravity(Gravity.CENTER);
        mStatement.setMaxHeight(textViewHeight);
        mStatement.setTextSize(25);
        mStatement.setTypeface(Typeface.DEFAULT_BOLD);
        mContent.addView(mStatement);
    }

    private void initWaringTextView() {
        mWaring = new TextView(mContext);
        // The warning takes 60/90 of the height (1280 px on a 1920 px screen). It is shifted 5/55
        // of the width in from the left (98 px on 1080) and 3/90 of the height down (64 px). With
        // the two 10/90 rows, the column fills 83/90 of the screen height.
        RelativeLayout.LayoutParams warningParmas = new RelativeLayout.LayoutParams( DisplayUtil.getScreenWidth(mContext) *45/ 55, DisplayUtil.getScreenHeight(mContext) * 60/90);
        warningParmas.addRule(RelativeLayout.BELOW, R.id.productStatement);
        warningParmas.setMargins( DisplayUtil.getScreenWidth(mContext)* 5/55, DisplayUtil.getScreenHeight(mContext) * 3/90, 0, 0);
        mWaring.setLayoutParams(warningParmas);
        mWaring.setTextColor(DisplayUtil.getColor(mContext,R.color.colorGrayDeep));
        mWaring.setTextSize(15);
        mWaring.setSingleLine(false);
        mWaring.setText(R.string.warning);
        // The warning box has a fixed height, so ScrollingMovementMethod lets a longer text scroll
        // inside it instead of being cut off.
        mWaring.setMovementMethod(new ScrollingMovementMethod());
        mWaring.setId(R.id.productWarning);
        mContent.addView(mWaring);
    }

    private void initConfirmBtn() {
        mConfirmBtn = new TextView(mContext);
        // The width wraps the label text while the height is again 10/90 of the screen; gravity
        // centres the text inside that box.
        RelativeLayout.LayoutParams btnParmas = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.getScreenHeight(mContext) * 10/ 90);
        btnParmas.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnParmas.addRule(RelativeLayout.BELOW, R.id.productWarning);
        mConfirmBtn.setLayoutParams(btnParmas);
        mConfirmBtn.setText(R.string.confirm);
        mConfirmBtn.setTextColor(DisplayUtil.getColor(mContext,R.color.colorGreenDeep));
        mConfirmBtn.setId(R.id.productWarningConfirmBtn);
        mConfirmBtn.setTextSize(30);
        mConfirmBtn.setGravity(Gravity.CENTER);
        mContent.addView(mConfirmBtn);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish removes the splash from the back stack, so Back from MainCnActivity does
                // not return here.
                Intent intent = new Intent(SplashActivity.this, MainCnActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
    /*
   *  讀取本地data
   */
    public void loadDataFromAssets(){
        try {
            System.out.println("@@@@@@@@");
            // Fills datas on the calling thread. Each asset name loses ".jpg", and the remainder
            // must name a static int field of ImageResources that holds a string id, from which
            // the title is read.
            String[] asset=getAssets().list("myimages");
            System.out.println(asset.length);
            datas = new ArrayList<DownloadDataObj>();
            for(int i=0;i<asset.length;i++){
                System.out.println(asset[i].toString());
                int idTitle = 0;
                // replace removes every ".jpg" in the name, so "a1.jpg" becomes the field name
                // "a1".
                String imageName = asset[i].replace(".jpg", "");
                try {
                    idTitle = ImageResources.class.getField(imageName).getInt(null);
                }catch (Exception e)
                {
                    // An image without a title field is left out.
                    Log.e("MyTag", "Failure to get drawable id.", e);
                    continue;
                }
                String title = getResources().getString(idTitle);
                // Both image paths are the asset root plus the bare name, with neither the folder
                // nor the extension.
                String img1name= "file:///android_asset/"+imageName;
                String img2name= "file:///android_asset/"+imageName;
                // Opening and closing the asset only checks that it can be read. An IOException
                // here or from list ends the whole loop silently, and datas keeps the entries
                // built so far.
                getAssets().open("myimages/" + asset[i]).close();

                DownloadDataObj data=new DownloadDataObj(imageName,title,img1name,img2name);

                datas.add(data);

            }
        } catch (IOException e) {
        }
    }
    /**
     * Looks up a resource id by name, type and package. getIdentifier itself returns 0 when
     * nothing matches, so -1 is returned only when the call throws.
     */
    public int getResourceId(String pVariableName, String pResourcename, String pPackageName)
    {
        try {
            return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Reads the named declared field of c as an int; for a static field the object passed to
     * getInt is ignored. Any reflection failure, such as a missing or non-int field, is printed
     * and gives -1.
     */
    public static int getResId(String variableName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Returns true as soon as one listed network type reports CONNECTED. Types the device does not
     * support give null and are skipped, and any exception, such as a missing connectivity
     * service, gives false.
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
     * Loads the asset entries on a worker thread and handles the result on the main thread. The
     * dialog built in onPreExecute is the same one onDestroy dismisses.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, String> {
        AlertDialog dialog;
        AlertDialog.Builder builder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            builder = new AlertDialog.Builder(SplashActivity.this);
            builder.setTitle("e-Massage");
            builder.setMessage("檢查穴道內容版本，請稍候...");
            // Resets the shared list on the main thread before the worker thread starts.
            datas=new ArrayList<DownloadDataObj>();
            dialog = builder.create();
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return loadAssetData(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadResult(result);
        }

        /**
         * Runs on the worker thread. Each image in "myimages" needs two ImageResources fields: the
         * bare name for the title and the name plus "_content" for the text. For example "a1.jpg"
         * needs fields a1 and a1_content, and if either is absent that image is skipped.
         */
        protected String loadAssetData(Void... params) {
            String asset[] = null;
            String result = null;
            try {
                asset = getAssets().list("myimages");
                System.out.println(asset.length);
                datas = new ArrayList<DownloadDataObj>();
                for (int i = 0; i < asset.length; i++) {
                    System.out.println(asset[i].toString());
                    int idTitle = 0, idTxt = 0;
                    String imageName = asset[i].replace(".jpg", "");
                    try {
                        idTitle = ImageResources.class.getField(imageName).getInt(null);
                    } catch (Exception e) {
                        // An image without a title or content field is left out.
                        Log.e("MyTag", "Failure to get drawable id.", e);
                        continue;
                    }
                    String title = getResources().getString(idTitle);

                try {
                    idTxt = ImageResources.class.getField(imageName + "_content").getInt(null);
                } catch (Exception e) {
                    Log.e("MyTag", "Failure to get drawable id.", e);
                    continue;
                }

                    String content = getResources().getString(idTxt);
                String img1name = "file:///android_asset/myimages/" + imageName + ".jpg";
                String img2name = "file:///android_asset/myimages/" + imageName + ".jpg";

                DownloadDataObj data = new DownloadDataObj(title, content, img1name, img2name);

                datas.add(data);

            }
                // Reached only when the listing and the loop finish without an IOException;
                // otherwise the method returns null and onLoadResult skips the database step.
                result = "connectSuccess";
        } catch (IOException e) {
        }
        return result;
    }
    protected void onLoadResult(String result) {
        // This method stands in for onPostExecute, so it calls the base AsyncTask callback itself.
        super.onPostExecute(result);
        System.out.println("onPostExecute : " + result);
        // Matches the literal that loadAssetData returns on success; a null result skips straight
        // to the delayed dismiss.
        if (result == "connectSuccess") {

            String filename[]=mContext.fileList();
            for(int i=0;i<filename.length;i++)
            {
                System.out.println("-->"+filename[i]);
            }
            // The rows are inserted first, so the dump below includes them.
            insertToDB(mContext);

            //取出DB
            SQLiteDatabase db;
            ImageDbHelper myImagesDb = new ImageDbHelper(mContext);
            System.out.println(myImagesDb.getDatabaseName() + "<<<<");
            db = myImagesDb.getReadableDatabase();
            // Reads back every row of ImageTable and prints each column, then closes the cursor,
            // the database and the helper in that order.
            String selectQuery = "select * from ImageTable";
            Cursor cursor= db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()){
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
        // The Handler is created on the main thread, so the dismiss runs there three seconds
        // later, whether or not the load succeeded.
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
         * Opens its own ImageDbHelper, calls insert once per datas entry with the index, title,
         * content and both image names, then closes it. An empty list inserts nothing.
         */
        private void insertToDB(Context context) {
        imgDB=new ImageDbHelper(context);
        imgDB.open();
        System.out.println("datas size : " + datas.size());
        for(int i=0;i<datas.size();i++) {
            String index = datas.get(i).getIndex();
            String title = datas.get(i).getTitle();
            String content = datas.get(i).getContent();
            String img1name = datas.get(i).getImg1name();
            String img2name = datas.get(i).getImg2name();
            imgDB.insert(index, title, content, img1name, img2name);
        }
        imgDB.close();
    }
}
