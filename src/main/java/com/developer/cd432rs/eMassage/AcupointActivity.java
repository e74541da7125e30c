/*
 * Reads every row of the ImageTable SQLite table into DownloadDataObj entries, sorts them by their
 * numeric index and shows them through a SymptomAdapter in a full-screen ListView. onCreate has to
 * run initData before it constructs the adapter: the adapter receives mSymptomList, which is null
 * until initData creates it. The header and list views are wired after that. The return button and
 * the back key both call setResult with RESULT_CODE and an empty intent, so the caller gets 101
 * either way. When MyApp reports a foreign locale, each entry gets only its first image name and
 * the header shows the app name.
 */
package com.developer.cd432rs.eMassage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.developer.cd432rs.eMassageCn.R;

import util.DisplayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import sqlite.DownloadDataObj;
import sqlite.ImageDbHelper;

//穴道清單activity
public class AcupointActivity extends AppCompatActivity {

    private Context mContext;

    private ListView mListview;
    private TextView mReturnBtn;
    private SymptomAdapter mAdapter;
    private MyApp mApp;

    private ArrayList<DownloadDataObj> mSymptomList;

    /**
     * Result code passed to setResult by both exit paths, the return button listener and
     * onBackPressed.
     */
    final int RESULT_CODE = 101;

    private ArrayList<SymptomData> symptomList = new ArrayList<>();

    private float fontsize;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_acupoint);

        mContext = this;

        mApp = (MyApp) this.getApplication();
        initData();

        mAdapter = new SymptomAdapter(this, mSymptomList);
        initHeader();
        initLayout();
    }

    private void initData() {

        mSymptomList = new ArrayList<DownloadDataObj>();

        ImageDbHelper imgDbHelper = new ImageDbHelper(mContext);
        SQLiteDatabase db = imgDbHelper.getReadableDatabase();

        // select ALL
        Cursor c = db.rawQuery("select * from ImageTable", null);

        // moveToFirst returns false for an empty table, so the loop and the sort are skipped and
        // the list stays empty; the cursor and database are closed in both cases.
        if (c.moveToFirst())
        {
            while (!c.isAfterLast())
            {
                String id = c.getString(c.getColumnIndex("_id"));
                String index_num = c.getString(c.getColumnIndex("index_num"));
                String title = c.getString(c.getColumnIndex("title"));
                String content = c.getString(c.getColumnIndex("content"));
                String img1name = c.getString(c.getColumnIndex("img1name"));
                String img2name = c.getString(c.getColumnIndex("img2name"));

                DownloadDataObj data = new DownloadDataObj();

                data.setIndex(index_num);
                data.setTitle(title);
                data.setContent(content);
                data.setImg1name(img1name);


                // img1name is always appended first, even when empty, so it is the first name in
                // the entry's image list; img2name can only come after it.
                data.addImgsString(img1name);

                if(!mApp.isForeignLocale()){
                    // An empty img2name marks an entry with a single picture, so nothing more is
                    // appended.
                    if(!img2name.equals("")) {
                        data.setImg2name(img2name);
                        data.addImgsString(img2name);

                    }
                }


                mSymptomList.add(data);

                c.moveToNext();
            }

            // Sorting happens only when the cursor held at least one row.
            sortSymptomList();
        }
        c.close();
        db.close();

    }

    /**
     * Scales the paint's current text size by the ratio of the available width to the text's
     * measured width, assuming that width grows linearly with size. Example: text measuring 200 px
     * at size 20 with maxWidth 100 gives 100 / 200 * 20 = 10. An empty string measures 0, and the
     * float division then yields Infinity.
     */
    public static float getFitTextSize(TextPaint paint, float maxWidth, String text) {
        return maxWidth / paint.measureText(text) * paint.getTextSize();
    }

    private void sortSymptomList(){

        Collections.sort(mSymptomList, new Comparator<DownloadDataObj>() {
            @Override
            public int compare(DownloadDataObj first, DownloadDataObj second) {
                return compareByIndex(first,second);
            }

            public int compareByIndex(DownloadDataObj first, DownloadDataObj second) {
                // The index strings are parsed as integers so that "10" sorts after "9"; compared
                // as strings, it would sort before "2". A non-numeric or null index makes
                // Integer.valueOf throw, and the sort fails.
                return Integer.valueOf(first.getIndex()).compareTo(Integer.valueOf(second.getIndex()));
            }
        });

        // Prints each title to standard output in sorted order.
        for(int i = 0; i < mSymptomList.size(); i++){
            System.out.println(mSymptomList.get(i).getTitle());
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initLayout(){

        mListview = findViewById(R.id.listview);

        mListview.setBackgroundColor(Color.parseColor("#FCBE8F"));

        mListview.setAdapter(mAdapter);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initHeader(){

        RelativeLayout headerlayout = findViewById(R.id.header);
        headerlayout.setBackgroundColor(DisplayUtil.getColor(mContext, R.color.colorWhite));

        mReturnBtn = findViewById(R.id.returnBtn);

        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.returnbtn);
        BitmapDrawable mbmp = new BitmapDrawable(mContext.getResources(),bmp);

        mReturnBtn.setBackground(mbmp);
        mReturnBtn.setOnClickListener(returnBtnListener);

        TextView symptom = findViewById(R.id.symptom);

        // Outside TW and CN the header label is replaced by the app name string; otherwise the
        // layout's own text stays.
        if(mApp.isForeignLocale()){
            symptom.setText(R.string.app_name);
        }

    }

    private View.OnClickListener returnBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            setResult(RESULT_CODE, intent);
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_CODE, intent);
        finish();
    }
}
