/*
 * Runs once to free a converted document's resources. If a document context was given, it is
 * closed first and then asked to clean its own directory; otherwise the directory at dirPath is
 * deleted. Failures are printed, not thrown, and the elapsed time is printed to standard output.
 */
package com.yh.zenrovo.page.render;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

import com.yh.zenrovo.render.RenderableOfdDoc;

/**
 * @Description: 清理ofd上下文和目录
 */
public class OfdCleanTask implements Runnable {
    private RenderableOfdDoc docContext;
    private String dirPath;

    /**
     * docContext may be null; run() then deletes dirPath instead of cleaning the context's directory.
     */
    public OfdCleanTask(RenderableOfdDoc docContext, String dirPath) {
        this.docContext = docContext;
        this.dirPath = dirPath;
    }

    /**
     * 删除ofd目录
     */
    private void deleteOutputDir() {
        try {
            // 删除ofd目录
            File file = Paths.get(this.dirPath).toFile();
            // deleteDirectory removes the whole tree, contents first; an IOException is printed,
            // and the task carries on.
            FileUtils.deleteDirectory(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭ofd上下文
     */
    private void closeContext() {
        // Without a context there is nothing to close; a close failure is printed and does not
        // stop the cleanup.
        if (this.docContext != null) {
            try {
                this.docContext.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        // The context is closed before its directory is cleaned; dirPath is used only when there
        // is no context.
        this.closeContext();
        if (this.docContext != null) {
            this.docContext.cleanDir();
        } else {
            this.deleteOutputDir();
        }
        // Prints the time taken by the close and cleanup steps, in milliseconds.
        System.out.println("OfdCleanTask： " + (System.currentTimeMillis() - start) + "ms");
    }

}
