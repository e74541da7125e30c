/*
 * Shows an acupoint entry's full title in the activity_explicate_foreign layout, with a close cell
 * that finishes the activity and a window background from BackgroundDrawables. onCreate reads the
 * entry from the serializable "DATA" intent extra before initLayout, since initHeader uses it.
 */
package com.developer.cd432rs.eMassage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.developer.cd432rs.eMassageCn.R;

import util.DisplayUtil;

import sqlite.DownloadDataObj;

public class ExplicateForeignActivity extends AppCompatActivity{
    private DownloadDataObj mSymptomData;
    private MyApp mApp;
    private Context mContext;
    private ImageButton mFinishBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because Android requires window features to be set
        // before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_explicate_foreign);

        mContext = this;
        mSymptomData = (DownloadDataObj) getIntent().getSerializableExtra("DATA");
        mApp = (MyApp) getApplication();

        initLayout();
    }

    private void initLayout(){
        initHeader();

        this.getWindow().setBackgroundDrawable(new BackgroundDrawables(mContext).getWindowBackground());
    }

    private void initHeader(){
        TextView title = findViewById(R.id.explicate_title);

        // The whole title is shown here, without the cut at "、" that ExplicateActivity applies.
        title.setText(mSymptomData.getTitle());
        title.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));

        RelativeLayout finishBtnLayout = findViewById(R.id.finishedbtn);

        ImageView finishBtn = findViewById(R.id.close_imgbtn);
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.finishbtn);
        BitmapDrawable mbmp = new BitmapDrawable(mContext.getResources(),bmp);
        finishBtn.setBackground(mbmp);

        // The listener sits on the enclosing layout, so the whole cell closes the screen, not only
        // the icon.
        finishBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View splitLine = findViewById(R.id.split_line);
    }
}
