/*
 * Tests the native PDF to OFD path without the native engine. It checks how PdfToOfdConverter
 * splits source PDFs into page ranges per thread. It runs ConvertTasks against a shell script that
 * prints progress, a result block between --YH_Return-- markers, and stderr text. It also expects
 * conversion to fail with a LicenseException when no licence is present.
 */
package com.yh.zenrovo.convert;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.yh.zenrovo.common.convert.ConvertTasks;
import com.yh.zenrovo.common.enums.ConvertVersion;
import com.yh.zenrovo.common.license.LicenseException;
import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.common.process.ConvertTask;
import com.yh.zenrovo.convert.engine.worker.PdfToOfdConverter;
import com.yh.zenrovo.process.ofd.model.page.PageRange;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * PDF转OFD（本地引擎）：任务运行器、按页分段与证书校验
 */
class NativeConvertJobsTest {

    @TempDir
    Path dir;

    /**
     * Writes a PDF of that many blank pages to p<pages>.pdf, so different counts give different
     * files.
     */
    private Path pdf(int pages) throws Exception {
        Path file = dir.resolve("p" + pages + ".pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(file.toFile());
        }
        return file;
    }

    @Test
    void splitsSourcesIntoPageRangesPerThread() throws Exception {
        // With two threads the five-page source splits into pages 0-2 and 3-4, and the one-page
        // source gives 0-0; page numbers are zero-based and both ends are inclusive.
        OfdConverter converter = new OfdConverter(dir.toString(), 2);
        converter.setVersion(ConvertVersion.PDF_TO_OFD_C);
        converter.addSource(pdf(5));
        converter.addSource(pdf(1));
        Path work = Files.createDirectories(dir.resolve("work"));

        List<PageRange> ranges = ReflectionTestUtils.invokeMethod(new PdfToOfdConverter(converter), "collectPageRanges", work);

        assertThat(ranges).extracting(PageRange::getStartPage, PageRange::getEndPage)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(0, 2), org.assertj.core.groups.Tuple.tuple(3, 4),
                        org.assertj.core.groups.Tuple.tuple(0, 0));
        // Each range names a file that must exist once collection has run.
        assertThat(ranges).allMatch(r -> Files.exists(Path.of(r.getPath())));
    }

    @Test
    void runnerRunsEachTaskAndReportsProgress() throws Exception {
        Path script = dir.resolve("engine.sh");
        // $1 为进度，$2 为一行输出；含 convertErrMsg 的输出表示转换失败
        Files.writeString(script, "#!/bin/sh\necho convertProgress:$1\necho $2\necho --YH_Return--\necho '{\"code\":\"0\"}'\n"
                + "echo --YH_Return--\necho oops >&2\n");
        // The script runs as a process whose command is the first element of each String[]
        // argument array, so it needs the executable bit.
        script.toFile().setExecutable(true);
        List<Integer> progress = new CopyOnWriteArrayList<>();
        ConvertTask task = new ConvertTask() {
            @Override
            public void execute() {
            }
        };
        Logger logger = YHLoggerFactory.getLogger(NativeConvertJobsTest.class);
        ListAppender<ILoggingEvent> logs = new ListAppender<>();
        logs.start();
        logger.addAppender(logs);

        // Two commands on two threads with a 10 second overall limit: the first reports 40 and
        // prints done, the second reports 80 and prints a convertErrMsg line; progress::add
        // collects the reported values.
        ConvertTasks.runConvertTasks(task, ConvertTasks.TaskType.PDF_TO_OFD,
                List.of(new String[]{script.toString(), "40", "done"}, new String[]{script.toString(), "80", "convertErrMsg:bad"}), 2, "t", "b", "OFD", true,
                logger, 10_000L, progress::add);

        // Progress can arrive from either thread in either order, so sort before comparing.
        Collections.sort(progress);
        assertThat(progress).containsExactly(40, 80);
        List<String> messages = logs.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        // Exactly one log message speaks of possible failure, the one for the convertErrMsg
        // command, and it reports error code -1; the script's stderr line must also reach the log.
        assertThat(messages).filteredOn(m -> m.contains("可能失败")).singleElement().asString().contains("错误码【-1】");
        assertThat(messages).anyMatch(m -> m.contains("oops"));

        // 整体超时后任务被取消并报告给调用方，子进程随之结束
        Path pid = dir.resolve("pid");
        // The script records its own PID and then execs sleep, so the recorded PID is the sleeping
        // process.
        Files.writeString(script, "#!/bin/sh\necho $$ > " + pid + "\nexec sleep 30\n");
        // A one second limit against a 30 second sleep forces the timeout; this overload takes no
        // progress callback.
        assertThatThrownBy(() -> ConvertTasks.runConvertTasks(task, ConvertTasks.TaskType.PDF_TO_OFD, List.<String[]>of(new String[]{script.toString()}), 1, "t", "b",
                "OFD", true, logger, 1_000L)).isInstanceOf(CancellationException.class);
        // Waits up to five seconds for the recorded process to exit; the check passes if the
        // process no longer exists or is no longer alive.
        assertThat(ProcessHandle.of(Long.parseLong(Files.readString(pid).trim()))
                .map(p -> p.onExit().completeOnTimeout(p, 5, TimeUnit.SECONDS).join().isAlive())).isNotEqualTo(Optional.of(true));
    }

    @Test
    void nativeConversionRefusesWithoutLicence() throws Exception {
        OfdConverter converter = new OfdConverter(dir.toString(), 1);
        converter.setVersion(ConvertVersion.PDF_TO_OFD_C);
        converter.addSource(pdf(1));

        // No licence is set up, and the LicenseException may arrive wrapped, so only the root
        // cause is checked.
        assertThatThrownBy(() -> converter.convert(new ByteArrayOutputStream())).hasRootCauseInstanceOf(LicenseException.class);
    }
}
