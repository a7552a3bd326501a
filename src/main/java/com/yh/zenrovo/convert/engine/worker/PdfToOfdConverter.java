/*
 * Converts PDF sources to OFD for an OfdConverter task, in one of two ways. For the PDF_TO_OFD_C
 * version it drives an external pdf2ofd executable through JSON job files. Any other version goes
 * through an in-process converter class. execute does a one-time engine initialization: it writes
 * an encrypted init file, runs the executable on it and clears the running flag once that
 * succeeds. convert copies the sources into a temp directory for that call, builds the jobs, runs
 * them through ConvertTasks, and then merges or copies the OFD parts into the caller's stream.
 * Both methods delete their temp directory on exit, and convert also closes the stream.
 */
package com.yh.zenrovo.convert.engine.worker;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yh.zenrovo.common.guard.StartupGuard;
import com.yh.zenrovo.common.license.LicenseVerifier;
import com.yh.zenrovo.common.license.LicensedProcess;
import com.yh.zenrovo.common.license.ProductFeature;
import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.common.process.ConvertTask;
import com.yh.zenrovo.common.convert.ConvertResult;
import com.yh.zenrovo.common.convert.ConvertTasks;
import com.yh.zenrovo.common.convert.ConvertTasks.TaskType;
import com.yh.zenrovo.common.enums.CacheType;
import com.yh.zenrovo.common.enums.ConvertVersion;
import com.yh.zenrovo.convert.OfdConverter;
import com.yh.zenrovo.convert.param.ConvertParam;
import com.yh.zenrovo.process.ofd.combine.OfdMerger;
import com.yh.zenrovo.process.ofd.model.page.PageRange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import static com.yh.zenrovo.common.util.DocumentUtils.*;
import static com.yh.zenrovo.util.YHHelp.isWindows;
import static com.yh.zenrovo.util.ZipUtils.deleteRecursively;

/**
 * pdf转换ofd
 */
@SuppressWarnings("all")
public class PdfToOfdConverter extends ConvertTask {

    /**
     * Task settings shared by both methods: source path (root for all relative library, license
     * and cache paths), version, sources, thread count, timeout, options and the getPassword value
     * used as the label in every log and error message.
     */
    private OfdConverter converter;

    /**
     * Relative to the source path, chosen by OS: the .dll name on Windows, the .so name elsewhere.
     */
    private static String licenceLibPath = "libs/" + (isWindows() ? "yh_licence_verify.dll" : "libyh_licence_verify.so");

    private static String imageLibPath = "libs/" + libraryName("yh_ofd2img",false);

    /**
     * Relative path of the pdf2ofd executable; every command built here prefixes it with the
     * source path and a slash.
     */
    private static String pdf2ofdLibPath = "libs/pdf2ofd/yh_pdf2ofd";

    /**
     * Resolved against the source path both for the init file and for getAuthInfo.
     */
    private static String licensePath = "config/license.lic";

    private Logger logger = YHLoggerFactory.getLogger(PdfToOfdConverter.class);

    public PdfToOfdConverter(OfdConverter task) {
        this.converter = task;
        // The second startup check runs only for the executable-based version, and only while
        // StartupGuard still reports it pending.
        if(ConvertVersion.PDF_TO_OFD_C.equals(task.getVersion()) && StartupGuard.secondCheckPending) {
            StartupGuard.getInstance().verifySecond(this);
        }
    }

    @Override
    public synchronized void execute() {
        // Once a successful initialization has cleared the running flag, later calls return here
        // without doing anything. A failed attempt throws before clearing it, so the next call
        // tries again.
        if (!isRunning()) {
            return;
        }
        // 检查
        new LicensedProcess(converter.getSourcePath());
        //获取工作目录
        Path tempPath = Paths.get(getCacheDir(converter.getSourcePath(), CacheType.PDF_TO_OFD), randomId());
        // The random subdirectory keeps the init file of one run apart from other runs sharing the
        // same cache dir.
        try {
            // 校验License
            LicenseVerifier.checkLicense(converter.getSourcePath(), ProductFeature.PDF_TO_OFD);
            Files.createDirectories(tempPath);
            // The file name says stdin, but the path is handed to the executable as its second
            // command argument.
            String stdinJson = tempPath.toAbsolutePath() + "/init.json";
            Map<String, Object> param = new HashMap<>();
            // Unlike the per-job params, this library path is left relative and not prefixed with
            // the source path.
            param.put("dllDirPath",licenceLibPath);
            param.put("license", Paths.get(converter.getSourcePath(),licensePath));
            // isFirst 1 marks this as the initialization call; the conversion jobs in
            // convertPerPage and convertSingle set first to false.
            param.put("isFirst", 1);
            ConvertResult processResult = new ConvertResult();
            // The init parameters are serialized by Jackson, passed through aesEncrypt and written
            // as UTF-8; the job files written later are plain JSON.
            Files.write(Paths.get(stdinJson), aesEncrypt((new ObjectMapper()).writeValueAsString(param)).getBytes(StandardCharsets.UTF_8));
            logger.info("准备初始化OFD转换引擎");
            long start = System.currentTimeMillis();
            // Runs the executable with the init file path as its only argument, with 30000L as the
            // limit passed to runProcess, and collects its output into processResult.
            runProcess(new String[]{converter.getSourcePath() + "/" + pdf2ofdLibPath, stdinJson}, processResult,30000L);
            // 检查转换过程中是否有错
            processResult.parseResult();
            //检查整个任务的执行情况
            if(!"0".equals(processResult.getCode())) {
                // Only a code of exactly "0" counts as success. The exception below carries the
                // code, error message, other log and error log.
                logger.error("OFD转换引擎初始化失败");
                processResult.logErrors(logger);
                throw new RuntimeException("OFD转换引擎初始化失败，返回错误码【" + processResult.getCode() +
                        "】，错误信息【" + processResult.getErrorMessage() +
                        "】，其它错误信息【" + processResult.getOtherLog() +
                        "】，错误日志【" + processResult.getErrorLog() +
                        "】");
            }
            logger.info("初始化引擎成功，耗时：【{}】",(System.currentTimeMillis() - start));
            // Clearing the flag is the last step, so it happens only after a successful
            // initialization.
            setRunning(false);
        } catch (Exception e) {
            logger.error("初始化OFD转换引擎异常",e);
            // This also catches the init-failure exception thrown above, so that message reaches
            // the caller wrapped under a second prefix.
            throw new RuntimeException("初始化OFD转换引擎异常：" + e.getMessage(),e);
        } finally {
            // Runs on success and failure alike, removing init.json with its directory.
            deleteRecursively(tempPath.toString());
        }
    }

    @SuppressWarnings("unchecked")
    public void convert(OutputStream os) {
        // Null and empty source lists are both rejected before any directory is created.
        if (null == converter.getSources() || converter.getSources().size() < 1) {
            logger.error("PDF转换OFD失败，待转换文件列表为空！业务标识【{}】",converter.getPassword());
            throw new RuntimeException("PDF转换OFD失败，待转换文件列表为空！业务标识【" + converter.getPassword() + "】");
        }
        String taskId = randomId();
        // Every job file, copied source and OFD part of this call lives under this directory,
        // which the finally block removes.
        Path tempPath = Paths.get(getCacheDir(converter.getSourcePath(), CacheType.PDF_TO_OFD), taskId);
        try {
            Files.createDirectories(tempPath);
            List<String> targets = new ArrayList<>();
            List<String[]> configs = new ArrayList<>();
            // In this branch convert only fills targets and configs and runs them; building the
            // output happens after the branch.
            if(ConvertVersion.PDF_TO_OFD_C.equals(converter.getVersion())) {
                // 支持页码转换
                if(converter.getThreadCount() > 1) {
                    // With more than one thread each source is split into page ranges and gets one
                    // job per range; otherwise all sources go into a single job.
                    convertPerPage(tempPath,targets,configs);
                } else {
                    convertSingle(tempPath,targets,configs);
                }
                // Hands over the commands built above along with the thread count, the taskId, the
                // task timeout and the callback from getCallback.
                ConvertTasks.runConvertTasks(this, TaskType.PDF_TO_OFD, configs, converter.getThreadCount(), taskId, converter.getPassword(), "OFD", true, logger, converter.getTimeout(), getCallback());
            } else {
                // 直接转换
                List<Path> sources = materializeSources(tempPath);
                Path outPath = Paths.get(tempPath.toAbsolutePath().toString(), randomId() + ".ofd");
                // The fully qualified class is a different converter with the same simple name. It
                // receives the copied sources, a temp output path and the stream, and a false
                // result is turned into an exception.
                if (!new com.yh.zenrovo.pdf2ofd.PdfToOfdConverter(converter.getSourcePath()).convert(sources, outPath, os)) {
                    throw new RuntimeException("PDF转换OFD失败！");
                }
            }
            // Only the executable-based version needs its parts assembled here; the other branch
            // has already been handed the stream.
            if(ConvertVersion.PDF_TO_OFD_C.equals(converter.getVersion())) {
                // 合并结果文件
                if(targets.size() > 1) {
                    List<Object> avaiableTargets = new ArrayList<>();
                    for (int x = 0; x < targets.size(); x++) {
                        File target = new File(targets.get(x));
                        // Parts are checked in order before any merging. A missing or zero-length
                        // part stops the whole call and reports its zero-based index.
                        if(!target.exists() || target.length() < 1l) {
                            logger.error("PDF转换OFD异常，文件转换不完整，第【{}】部分文件处理失败！业务标识【{}】",x,converter.getPassword());
                            throw new RuntimeException("PDF转换OFD异常，文件转换不完整，第【"+x+"】部分文件处理失败！业务标识【" + converter.getPassword() + "】");
                        }
                        avaiableTargets.add(target);
                    }
                    long startTime = System.currentTimeMillis();
                    logger.info("正在合并结果文件，业务标识【{}】",converter.getPassword());
                    // Merges the part files in job order straight into the stream, passing the
                    // task options and the getPassword value.
                    new OfdMerger(converter.getSourcePath(),os).merge(avaiableTargets,converter.getOptions(),converter.getPassword());
                    logger.info("结果文件合并完毕，业务标识【{}】，耗时【{}】", converter.getPassword(), System.currentTimeMillis() - startTime);
                } else {
                    // With exactly one part, which convertSingle always yields, the file bytes are
                    // copied as is.
                    Files.copy(Paths.get(targets.get(0)), os);
                }
            }
        } catch (Exception e){
            logger.error("PDF转换OFD发生异常，业务标识【" + converter.getPassword() + "】，异常信息："+  e.getMessage());
            throw new RuntimeException("PDF转换OFD发生异常，业务标识【" + converter.getPassword() + "】，异常信息："+ e.getMessage(),e);
        } finally {
            // The caller's stream is closed here on every path, so nothing more can be written to
            // it after convert returns or throws.
            deleteRecursively(tempPath.toString());
            try {
                if(null != os) {
                    os.close();;
                }
            } catch (IOException e) {
                logger.error("关闭输出流异常！");
            }
        }
    }

    /**
     * Each range becomes its own job and target. For example, if pdfPageRanges splits one source
     * into [1,5] and [6,10], this adds two configs and two targets, which convert later merges.
     */
    private void convertPerPage(Path tempPath,List<String> targets,List<String[]> configs) throws Exception {
        List<PageRange> pages = collectPageRanges(tempPath);
        // Only the first element of the auth info is used, as the license key.
        String[] authInfo = getAuthInfo(Paths.get(converter.getSourcePath(),licensePath));
        // 添加任务列表
        for (PageRange page :pages) {
            Path target = Paths.get(tempPath.toAbsolutePath().toString(), randomId() + ".ofd");
            ConvertParam param = new ConvertParam();
            param.setFirst(false);
            param.setLicenseKey(authInfo[0]);
            param.setLicenseLibraryPath(converter.getSourcePath() + "/" + licenceLibPath);
            ConvertParam.TaskInfo taskInfo = new ConvertParam.TaskInfo();
            taskInfo.useConvertPdf2Ofd();
            param.setTaskInfo(taskInfo);
            ConvertParam.Params params = new ConvertParam.Params();
            params.setTargetFilePath(target.toAbsolutePath().toString());
            taskInfo.setParams(params);
            ConvertParam.ConvertFile cfile = new ConvertParam.ConvertFile();
            cfile.setSourceFilePath(page.getPath());
            cfile.setStartIndex(page.getStartPage());
            cfile.setEndIndex(page.getEndPage());
            params.getFiles().add(cfile);
            // 构造临时路径
            String stdin = target.toAbsolutePath().toString().replace(".ofd",".json");
            Files.write(Paths.get(stdin), param.toJson().getBytes(StandardCharsets.UTF_8));
            // Each config is a command: the executable path followed by the job file path.
            configs.add(new String[]{converter.getSourcePath() + "/" + pdf2ofdLibPath, stdin});
            targets.add(target.toAbsolutePath().toString());
        }
    }

    private void convertSingle(Path tempPath,List<String> targets,List<String[]> configs) throws Exception {
        List<Path> sources = materializeSources(tempPath);
        String[] authInfo = getAuthInfo(Paths.get(converter.getSourcePath(),licensePath));
        Path target = Paths.get(tempPath.toAbsolutePath().toString(), randomId() + ".ofd");
        ConvertParam param = new ConvertParam();
        param.setFirst(false);
        param.setLicenseKey(authInfo[0]);
        param.setLicenseLibraryPath(converter.getSourcePath() + "/" + licenceLibPath);
        ConvertParam.TaskInfo taskInfo = new ConvertParam.TaskInfo();
        taskInfo.useConvertPdf2Ofd();
        param.setTaskInfo(taskInfo);
        ConvertParam.Params params = new ConvertParam.Params();
        params.setTargetFilePath(target.toAbsolutePath().toString());
        taskInfo.setParams(params);
        for (Path source :sources) {
            ConvertParam.ConvertFile cfile = new ConvertParam.ConvertFile();
            cfile.setSourceFilePath(source.toAbsolutePath().toString());
            // Every source gets -1 for both indexes, in place of the page bounds that
            // convertPerPage sets.
            cfile.setStartIndex(-1);
            cfile.setEndIndex(-1);
            params.getFiles().add(cfile);
        }
        // 构造临时路径
        String stdin = target.toAbsolutePath().toString().replace(".ofd",".json");
        Files.write(Paths.get(stdin), param.toJson().getBytes(StandardCharsets.UTF_8));
        configs.add(new String[]{converter.getSourcePath() + "/" + pdf2ofdLibPath, stdin});
        targets.add(target.toAbsolutePath().toString());
    }

    /**
     * Copies each source into the temp directory as a new UUID-named .pdf and returns the copies
     * in the same order as the sources. File, Path and String count as file paths and must exist.
     * byte[] and InputStream contents are written as they are. Any other type aborts the call.
     */
    private List<Path> materializeSources(Path tempPath) throws IOException {
        List<Object> sources = converter.getSources();
        if (sources.size() < 1) {
            logger.error("PDF转换OFD发生异常，源文件列表不可为空，业务标识【{}】！", converter.getPassword());
            throw new RuntimeException("PDF转换OFD发生异常，源文件列表不可为空，业务标识【" + converter.getPassword() + "】！");
        }
        List<Path> targets = new ArrayList<>();
        for (Object o : sources) {
            Path target = Paths.get(tempPath.toAbsolutePath().toString(), UUID.randomUUID() + ".pdf");
            OutputStream os = null;
            try {
                if (o instanceof File || o instanceof Path || o instanceof String) {
                    Path sourcePath = (o instanceof String ? Paths.get((String) o) : (o instanceof File ? ((File) o).toPath() : (Path) o));
                    if (!Files.exists(sourcePath)) {
                        throw new RuntimeException("PFD转换OFD失败，源文件【" + sourcePath + "】不存在！");
                    }
                    os = Files.newOutputStream(target);
                    Files.copy(sourcePath, os);
                } else if (o instanceof byte[]) {
                    // 写入文件
                    Files.write(target, (byte[]) o);
                } else if (o instanceof InputStream) {
                    //写入文件
                    Files.copy((InputStream) o, target);
                } else {
                    logger.error("PDF转换OFD发生异常，源文件格式仅支持文件对象、字节、输入流！业务标识【{}】", converter.getPassword());
                    throw new RuntimeException("PDF转换OFD发生异常，源文件格式仅支持Path对象、文件对象、字节、输入流！业务标识【" + converter.getPassword() + "】");
                }
            } finally {
                // Closes only the stream opened for file-path sources; an InputStream supplied by
                // the caller is not closed here.
                IOUtils.closeQuietly(os);
            }
            targets.add(target);
        }
        return targets;
    }

    /**
     * Copies the sources the same way materializeSources does, then asks pdfPageRanges to split
     * each copy by thread count and quality. Every returned pair of start and end becomes a
     * PageRange on that copy.
     */
    private List<PageRange> collectPageRanges(Path tempPath) throws IOException {
        List<PageRange> pages = new ArrayList<>();
        List<Object> sources = converter.getSources();
        if (sources.size() < 1) {
            logger.error("PDF转换OFD发生异常，源文件列表不可为空，业务标识【{}】！", converter.getPassword());
            throw new RuntimeException("PDF转换OFD发生异常，源文件列表不可为空，业务标识【" + converter.getPassword() + "】！");
        }
        List<Path> targets = new ArrayList<>();
        for (Object o : sources) {
            Path target = Paths.get(tempPath.toAbsolutePath().toString(), UUID.randomUUID() + ".pdf");
            if (o instanceof File || o instanceof Path || o instanceof String) {
                Path sourcePath = (o instanceof String ? Paths.get((String)o) : (o instanceof File ? ((File)o).toPath() : (Path)o));
                if(!Files.exists(sourcePath)) {
                    throw new RuntimeException("PFD转换OFD失败，源文件【"+ sourcePath +"】不存在！");
                }
                try (OutputStream os = Files.newOutputStream(target)) {
                    Files.copy(sourcePath,os);
                }
            } else if (o instanceof byte[]) {
                // 写入文件
                Files.write(target, (byte[])o);
            } else if(o instanceof InputStream) {
                //写入文件
                Files.copy((InputStream)o, target);
            } else {
                logger.error("PDF转换OFD发生异常，源文件格式仅支持Path对象、文件对象、字节、输入流！业务标识【{}】",converter.getPassword());
                throw new RuntimeException("PDF转换OFD发生异常，源文件格式仅支持Path对象、文件对象、字节、输入流！业务标识【" + converter.getPassword() + "】");
            }
            targets.add(target);
        }
        for (Path path :targets) {
            // Each inner array holds the start page at index 0 and the end page at index 1.
            int[][] ranges = pdfPageRanges(path.toFile(), converter.getThreadCount(), converter.getQuality());
            for (int[] range :ranges) {
                pages.add(new PageRange(path.toAbsolutePath().toString(),range[0],range[1]));
            }
        }
        return pages;
    }
}
