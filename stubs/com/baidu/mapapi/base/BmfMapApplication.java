// Stand-in for the Baidu map Flutter plugin's com.baidu.mapapi.base.BmfMapApplication (not served):
// a plain Application; the map SDK's own setup is not part of this build.
package com.baidu.mapapi.base;

import android.app.Application;

public class BmfMapApplication extends Application {
}
