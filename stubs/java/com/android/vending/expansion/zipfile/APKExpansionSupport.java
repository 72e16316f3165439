// Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile, not served on Maven Central): called members only.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.MAIN.PACKAGE.obb (and patch.PATCH.PACKAGE.obb when patchVersion is above 0) from
     * the app's OBB folder, Android/obb/PACKAGE on external storage; null when neither is there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        String packageName = context.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
        ZipResourceFile zip = null;
        if (main.isFile()) zip = new ZipResourceFile(main.getPath());
        if (patchVersion > 0 && patch.isFile()) {
            if (zip == null) zip = new ZipResourceFile(patch.getPath());
            else zip.addPatchFile(patch.getPath());
        }
        return zip;
    }
}
