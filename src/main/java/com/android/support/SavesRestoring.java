/*
 * Unpacks the save.zip asset entry by entry into the app's data directory, keeping each entry's
 * relative path, and reports the outcome by Toast. Directory entries only create folders, and file
 * entries overwrite any existing file at the same path.
 */
package com.android.support;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// 把 assets 里的楼主存档解压到应用的数据目录
public class SavesRestoring {

    public static void RestoreSave(Context context) {
        File dataDir = new File(context.getApplicationInfo().dataDir);
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("save.zip"))) {
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File outFile = new File(dataDir, entry.getName());
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                // Parent folders are created first because an archive may list a file without an
                // earlier entry for its folder.
                outFile.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(outFile)) {
                    int bytesRead;
                    // zip.read returns -1 at the end of the current entry, not of the whole
                    // archive, so this loop copies exactly one file.
                    while ((bytesRead = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                }
            }
            Toast.makeText(context, "存档已恢复，请重新打开游戏", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e("SavesRestoring", "Failed to restore save", e);
            Toast.makeText(context, "存档恢复失败", Toast.LENGTH_SHORT).show();
        }
    }
}
