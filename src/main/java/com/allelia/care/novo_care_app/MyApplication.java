/*
 * Application class whose startup work is all inherited from the map library's base class.
 */
package com.allelia.care.novo_care_app;

import com.baidu.mapapi.base.BmfMapApplication;

public class MyApplication extends BmfMapApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
