package com.ixtavio.cmn.func.download.util;

import android.content.Context;

import com.ixtavio.cmn.an.tool.StringTool;
import com.ixtavio.cmn.func.download.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class DownloadFileTool {

    private DownloadFileTool() {
    }

    /** Skips up to n bytes and returns how many were skipped; fewer only at the end of the stream. */
    public static long skip(InputStream in, long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            long s = in.skip(n - skipped);
            // skip may return 0 before the end. One read tells a real end (-1) from a stall, and a
            // byte read that way counts as skipped.
            if (s <= 0) {
                if (in.read() == -1) {
                    break;
                }
                s = 1;
            }
            skipped += s;
        }
        return skipped;
    }

    /** The file the download is saved to, or null when it has no save path. */
    public static File getDownloadFile(Context context, DownloadInfo info) {
        // A relative savePath resolves against the process's working directory.
        return StringTool.isNullOrEmpty(info.savePath) ? null : new File(info.savePath);
    }
}
