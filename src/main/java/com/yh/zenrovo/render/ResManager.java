/*
 * Resource manager that adds images from byte arrays on top of the ofdrw manager. Each byte array
 * is written to a temporary file, that file is registered through the inherited addImage(Path),
 * and the file is then removed. It also exposes the document's object ID counter, the same
 * instance handed to the parent. An image can be stored under a key, and later calls with the same
 * key reuse the first resource ID.
 */
package com.yh.zenrovo.render;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.ofdrw.core.basicType.ST_ID;
import org.ofdrw.pkg.container.DocDir;
import org.ofdrw.pkg.container.OFDDir;

/**
 * 资源管理器：在 ofdrw 资源管理器之上提供按字节添加图像、按键复用图像，以及文档的对象ID计数器
 */
public class ResManager extends org.ofdrw.layout.engine.ResManager {

    private final AtomicInteger maxUnitID;

    /**
     * 键 -> 已添加的图像资源ID
     */
    private final Map<String, ST_ID> imageIds = new ConcurrentHashMap<>();

    private Path imageDir;

    public ResManager(OFDDir root, DocDir docDir, AtomicInteger maxUnitID) {
        super(root, docDir, maxUnitID);
        this.maxUnitID = maxUnitID;
    }

    public AtomicInteger getMaxUnitID() {
        return maxUnitID;
    }

    /**
     * 添加图像资源（写入文件后加入文档）
     */
    public synchronized ST_ID addImage(String fileName, byte[] data) throws IOException {
        if (null == imageDir) {
            // Created lazily on the first image and reused for all later ones. A second image with
            // the same file name overwrites the earlier temporary file.
            imageDir = Files.createTempDirectory("ofd-img");
        }
        Path file = imageDir.resolve(fileName);
        Files.write(file, data);
        try {
            return addImage(file);
        } finally {
            // Removed whether adding succeeds or fails, so no temporary image files pile up.
            Files.deleteIfExists(file);
        }
    }

    /**
     * 添加图像资源并以键记录，同一键的图像只添加一次
     */
    public synchronized ST_ID addImage(String fileName, String key, byte[] data) throws IOException {
        ST_ID id = imageIds.get(key);
        if (null == id) {
            // Calls the synchronized overload on the same instance; this re-enters the lock this
            // thread already holds.
            id = addImage(fileName, data);
            imageIds.put(key, id);
        }
        return id;
    }

    public ST_ID getImageId(String key) {
        return imageIds.get(key);
    }
}
