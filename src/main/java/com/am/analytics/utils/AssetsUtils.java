/*
 * Opens a named file from the app's packaged assets as a stream that the caller must close.
 */
package com.am.analytics.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {

    public static InputStream getFileInputStream(Context context, String fileName) throws IOException {
        return context.getAssets().open(fileName);
    }
}
