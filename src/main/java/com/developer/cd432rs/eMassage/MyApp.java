/*
 * Application subclass that logs lifecycle callbacks, reacts when a hardware keyboard becomes
 * available, and provides the locale test that activities reach by casting getApplication().
 */
package com.developer.cd432rs.eMassage;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Locale;

public class MyApp extends Application {
    private String tag="MyApp";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(tag,"onCreate");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(tag,"onConfigurationChanged");

        // When a hardware keyboard is attached, the input method picker opens and a long toast
        // asks the user to turn that keyboard off.
        if(newConfig.hardKeyboardHidden ==Configuration.HARDKEYBOARDHIDDEN_NO){
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();

            Toast.makeText(this, "Barcode Scanner detected. Please turn OFF Hardware/Physical keyboard to enable softkeyboard to function.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.v(tag,"onTerminate !!!");
    }

    public boolean isForeignLocale()
    {
        // Only the country code is checked: zh_TW and zh_CN give false, while en_US or a locale
        // with no country gives true.
        Locale locale = getResources().getConfiguration().locale;
        return !(locale.getCountry().equals("TW")|| locale.getCountry().equals("CN"));
    }
}
