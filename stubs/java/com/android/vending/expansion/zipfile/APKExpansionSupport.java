// Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile, not served on Maven Central): called members only.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.MAIN.PACKAGE.obb from the app's OBB folder, Android/obb/PACKAGE on external
     * storage; null when it is not there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        String packageName = context.getPackageName();
        File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName + "/main." + mainVersion + "." + packageName + ".obb");
        return main.isFile() ? new ZipResourceFile(main.getPath()) : null;
    }
}
