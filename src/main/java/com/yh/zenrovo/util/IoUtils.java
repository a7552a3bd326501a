package com.yh.zenrovo.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    public static final int EOF = -1;
    private static final int BUFFER_SIZE = 1024 * 4;

    /**
     * <p>关闭流，忽略关闭时的异常</p>
     * 
     * @param closeable 可关闭的类
     */
    public static void closeQuietly(Closeable closeable) {
        // A null argument does nothing. Only IOException is swallowed; runtime exceptions still
        // propagate.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * <p>将信息从输入流复制到输出流</p>
     *
     * @param input  输入流
     * @param output 输出流
     * @return 复制的字节数，超过int范围时返回-1
     * @throws IOException 数据的输入和输出可能因IO问题而产生的异常
     */
    public static int copy(InputStream input, OutputStream output)
            throws IOException {
        final long count = copyLarge(input, output);
        // The bytes are still fully copied above Integer.MAX_VALUE (about 2 GB). Only the returned
        // count becomes -1.
        if (count > Integer.MAX_VALUE) {
            return EOF;
        }
        return (int) count;
    }

    /**
     * <p>将数据从输入流复制到输出流，重点是大量数据</p>
     *
     * @param input  要读取的输入流
     * @param output 要写入的输出流
     * @return 复制的字节数
     * @throws IOException 如果发生IO问题
     */
    public static long copyLarge(final InputStream input, final OutputStream output) throws IOException {
        // Neither stream is flushed or closed here; the caller owns both.
        final byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

}
