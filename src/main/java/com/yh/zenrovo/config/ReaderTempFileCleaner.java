/*
 * Removes reader temp files under AppConstants.TEMP_PATH. The whole directory is wiped when the
 * bean is initialised. Later, deleteUnusedFiles deletes each top-level entry whose cache key,
 * built from its name by OFDCache.getOFDFileIDKey, has no EHcache entry.
 */
package com.yh.zenrovo.config;

import com.yh.zenrovo.constants.AppConstants;
import com.yh.zenrovo.model.cache.OFDCache;
import com.yh.zenrovo.util.EHcacheUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * 清理阅读服务的临时文件
 */
@Component("readerServerTempFileDeleteSchedule")
public class ReaderTempFileCleaner implements InitializingBean {
  private static final long FILE_EXPIRE_MILLIS = 1000 * 60 * 10;

  /**
   * 删除缓存中已无记录的临时文件
   */
  public void deleteUnusedFiles() {
    File directory = new File(AppConstants.TEMP_PATH);
    if (!directory.exists() || !directory.isDirectory()) {
      return;
    }
    File[] files = directory.listFiles();
    for (File file : files) {
      // Takes the part after the last separator as the file id, so /tmp/reader/abc123 gives
      // abc123.
      String fileId = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(File.separator) + 1);
      String ofdUID = OFDCache.getOFDFileIDKey(fileId);
      if (null == EHcacheUtil.getInstance().get(ofdUID)) {
        // Failures are caught one entry at a time, so a file that cannot be deleted does not stop
        // the rest of the loop.
        try {
          deleteRecursively(file);
        } catch (Exception e) {
          System.out.println("文件【" + file.getName() + "】删除异常");
          e.printStackTrace();
        }
      }
    }
  }


  private void deleteRecursively(File file) throws Exception {
    if (file.exists() && file.isDirectory()) {
      File[] files = file.listFiles();
      for (File f : files) {
        deleteRecursively(f);
      }
    }
    // Children go first because a directory must be empty before it can be removed. deleteIfExists
    // does nothing for a path that is already gone.
    java.nio.file.Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    File directory = new File(AppConstants.TEMP_PATH);
    // Runs at bean initialisation and removes the directory itself as well as its contents.
    deleteRecursively(directory);
  }
}
